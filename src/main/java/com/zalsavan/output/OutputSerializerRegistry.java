package com.zalsavan.output;

import java.util.EnumMap;
import java.util.Map;

/**
 * The serializer for each output format; JSON is there from the start.
 */
public final class OutputSerializerRegistry {

    private static final OutputSerializerRegistry INSTANCE = new OutputSerializerRegistry();

    private final Map<OutputFormat, OutputSerializer> serializers = new EnumMap<>(OutputFormat.class);

    private OutputSerializerRegistry() {
        serializers.put(OutputFormat.JSON, new JsonOutputSerializer());
    }

    public static OutputSerializerRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * @throws IllegalArgumentException when no serializer serves the format
     */
    public OutputSerializer getSerializer(OutputFormat format) {
        OutputSerializer serializer = serializers.get(format);
        if (serializer == null) {
            throw new IllegalArgumentException("No serializer for format: " + format);
        }
        return serializer;
    }
}
