package com.zalsavan.planning.llm;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Describes a capability that the LLM planner can use when generating plans.
 *
 * <p>Each capability represents a single action the agent can perform.
 * The planner includes these descriptors in the LLM prompt so the LLM
 * knows what tools are available.</p>
 *
 * @param name        unique capability name (e.g., "calculate_area")
 * @param description human-readable description of what this capability does
 * @param parameters  map of parameter names to their type/description
 * @param tags        optional tags for categorization (e.g., "math", "io", "network")
 */
public record CapabilityDescriptor(
		String name,
		String description,
		Map<String, String> parameters,
		Set<String> tags) {

	public CapabilityDescriptor {
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(description, "description");
		// A null map or set becomes empty. The copies cannot be modified, and Map.copyOf and
		// Set.copyOf reject null keys, values or elements with a NullPointerException. Map.copyOf
		// keeps no iteration order, so parameter order in the prompt string may vary.
		parameters = parameters != null ? Map.copyOf(parameters) : Map.of();
		tags = tags != null ? Set.copyOf(tags) : Set.of();
	}

	/**
	 * Creates a capability with no parameters.
	 */
	public static CapabilityDescriptor of(String name, String description) {
		return new CapabilityDescriptor(name, description, Map.of(), Set.of());
	}

	/**
	 * Creates a capability with parameters.
	 */
	public static CapabilityDescriptor of(String name, String description,
	                                       Map<String, String> parameters) {
		return new CapabilityDescriptor(name, description, parameters, Set.of());
	}

	/**
	 * Formats this capability as a prompt-friendly string.
	 *
	 * @return formatted string for LLM prompt inclusion
	 */
	public String toPromptString() {
		StringBuilder sb = new StringBuilder();
		// Example: name "calculate_area", description "Area", parameters {width=number} give "-
		// **calculate_area**: Area (params: width=number)".
		sb.append("- **").append(name).append("**: ").append(description);
		if (!parameters.isEmpty()) {
			sb.append(" (params: ");
			List<String> entries = parameters.entrySet().stream()
					.map(e -> e.getKey() + "=" + e.getValue())
					.toList();
			sb.append(String.join(", ", entries));
			sb.append(")");
		}
		return sb.toString();
	}
}
