package com.zalsavan.output.validation;

import java.util.List;

/**
 * Outcome of validating structured output: valid, or the errors found.
 */
public record ValidationResult(boolean valid, List<String> errors) {

    public ValidationResult {
        errors = errors != null ? List.copyOf(errors) : List.of();
    }

    public static ValidationResult ok() {
        return new ValidationResult(true, List.of());
    }

    public static ValidationResult failure(String error) {
        return new ValidationResult(false, List.of(error));
    }

    /**
     * Valid when every result is valid; the errors of all, in order.
     */
    public static ValidationResult combine(List<ValidationResult> results) {
        List<String> errors = results.stream().flatMap(r -> r.errors().stream()).toList();
        return new ValidationResult(results.stream().allMatch(ValidationResult::valid), errors);
    }
}
