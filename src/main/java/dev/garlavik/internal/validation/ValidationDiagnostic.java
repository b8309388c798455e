/*
 * Outcome codes shared by selection and validation; the result records in this package pair VALID,
 * and only VALID, with a candidate or model.
 */
package dev.garlavik.internal.validation;

public enum ValidationDiagnostic {
    VALID,
    AVAILABLE,
    LOCKED,

    UNSUPPORTED_PATTERN,
    PATTERN_FINGERPRINT_MISMATCH,
    CONFLICTING_BINDING,

    NO_RECIPE,
    AMBIGUOUS_RECIPE,
    RECIPE_TYPE_MISMATCH,
    INPUT_MISMATCH,
    OUTPUT_MISMATCH,
    NON_DETERMINISTIC,
    SUBSTITUTION_UNSUPPORTED,
    REMAINING_ITEMS_UNSUPPORTED,
    MUTABLE_STATE_UNSUPPORTED,
    NUMERICALLY_UNSAFE
}
