package com.zalsavan.output.validation;

import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * A rule that validates output objects.
 */
public interface ValidationRule {

    /**
     * Validates the given output data.
     *
     * @param data the parsed output as a field map
     * @return the validation result
     */
    ValidationResult validate(Map<String, Object> data);

    /**
     * Creates a not-null rule for a field.
     */
    static ValidationRule notNull(String fieldName) {
        return data -> {
            // A missing key and a key mapped to null both fail.
            if (data.containsKey(fieldName) && data.get(fieldName) != null) {
                return ValidationResult.ok();
            }
            return ValidationResult.failure("Field '" + fieldName + "' must not be null");
        };
    }

    /**
     * Creates a numeric range rule.
     */
    static ValidationRule range(String fieldName, double min, double max) {
        return data -> {
            Object val = data.get(fieldName);
            // A missing or null field passes. Pair this with notNull to require the field.
            if (val == null) return ValidationResult.ok(); // notNull handles this
            if (val instanceof Number num) {
                // Any Number is compared as a double with inclusive bounds; for range 0 to 1, 1.0
                // passes and 1.01 fails. NaN compares false both ways and passes.
                double d = num.doubleValue();
                if (d < min || d > max) {
                    return ValidationResult.failure(
                            "Field '" + fieldName + "' value " + d + " is outside range [" + min + ", " + max + "]");
                }
                return ValidationResult.ok();
            }
            return ValidationResult.failure("Field '" + fieldName + "' is not a number");
        };
    }

    /**
     * Creates a regex pattern rule.
     */
    static ValidationRule pattern(String fieldName, String regex) {
        // Compiled once when the rule is created, so a bad regex throws PatternSyntaxException
        // here rather than during validation.
        Pattern compiled = Pattern.compile(regex);
        return data -> {
            Object val = data.get(fieldName);
            if (val == null) return ValidationResult.ok();
            if (val instanceof String s) {
                // matches() requires the whole string to match the pattern, not just a substring.
                if (!compiled.matcher(s).matches()) {
                    return ValidationResult.failure(
                            "Field '" + fieldName + "' does not match pattern: " + regex);
                }
                return ValidationResult.ok();
            }
            return ValidationResult.failure("Field '" + fieldName + "' is not a string");
        };
    }

    /**
     * Creates a custom predicate rule.
     */
    static ValidationRule custom(String description, Predicate<Map<String, Object>> predicate) {
        // Exceptions from the predicate are not caught here and reach the caller of validate.
        return data -> predicate.test(data)
                ? ValidationResult.ok()
                : ValidationResult.failure(description);
    }
}
