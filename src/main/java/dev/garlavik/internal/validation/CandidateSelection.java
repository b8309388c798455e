/*
 * Outcome of choosing among candidates, with the rule checked in the constructor: a VALID
 * diagnostic carries exactly one candidate and any other diagnostic carries none. selected and
 * rejected build the two legal shapes.
 */
package dev.garlavik.internal.validation;

import java.util.Objects;
import java.util.Optional;

public record CandidateSelection(ValidationDiagnostic diagnostic, Optional<ProcessCandidate> candidate) {
    public CandidateSelection {
        Objects.requireNonNull(diagnostic, "diagnostic");
        candidate = Objects.requireNonNull(candidate, "candidate");
        // Either mismatch throws: VALID with an empty Optional, or a non-VALID diagnostic with a
        // candidate.
        if ((diagnostic == ValidationDiagnostic.VALID) != candidate.isPresent()) {
            throw new IllegalArgumentException("VALID selection must contain exactly one candidate");
        }
    }

    static CandidateSelection selected(ProcessCandidate candidate) {
        return new CandidateSelection(ValidationDiagnostic.VALID, Optional.of(candidate));
    }

    static CandidateSelection rejected(ValidationDiagnostic diagnostic) {
        return new CandidateSelection(diagnostic, Optional.empty());
    }
}
