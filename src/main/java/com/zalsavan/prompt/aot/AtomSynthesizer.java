/*
 * Reduces a list of atoms to one AotResult. synthesize keeps solved atoms at or above the
 * confidence threshold, falling back to every solved atom if none pass, and returns a lone
 * survivor directly. Otherwise it dispatches on the configured strategy. The weighted strategy
 * sorts the list in place and picks its first SYNTHESIS or VALIDATION atom, deferring to the model
 * path when neither type is present. The model path fills SYNTHESIS_PROMPT, sends it through
 * LLMClient.chat, and parseResponse splits the reply at its ANSWER, REASONING and CONFIDENCE
 * markers.
 */
package com.zalsavan.prompt.aot;

import com.zalsavan.llm.LLMClient;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Synthesizes atomic solutions into a coherent final answer.
 */
public class AtomSynthesizer {

    /**
     * String.format fills this template with the question first and the joined atom lines second,
     * so the literal percent sign at the end must stay written as %%; adding a placeholder changes
     * the argument order synthesizeWithLLM has to supply.
     */
    private static final String SYNTHESIS_PROMPT = """
        You are synthesizing atomic reasoning results into a final answer.

        Original question: %s

        Atomic analysis results:
        %s

        Instructions:
        1. Review each atom's solution and confidence
        2. Combine insights, giving more weight to high-confidence atoms
        3. Resolve any conflicts between atoms
        4. Provide a coherent final answer

        Format your response as:
        ANSWER: [your synthesized answer]

        REASONING: [how you combined the atomic insights]

        CONFIDENCE: [0-100]%%
        """;

    private final LLMClient llmClient;
    private final SynthesisStrategy strategy;
    /**
     * Atoms below this value are dropped, unless that would leave no solved atom, in which case
     * the threshold is ignored; the one-argument constructor sets it to 30.
     */
    private final float minConfidenceThreshold;

    public AtomSynthesizer(LLMClient llmClient) {
        this(llmClient, SynthesisStrategy.WEIGHTED_COMBINATION, 30.0f);
    }

    public AtomSynthesizer(LLMClient llmClient, SynthesisStrategy strategy, float minConfidenceThreshold) {
        this.llmClient = Objects.requireNonNull(llmClient, "llmClient required");
        this.strategy = strategy;
        this.minConfidenceThreshold = minConfidenceThreshold;
    }

    /**
     * Synthesize atom results into a final answer.
     */
    public AotResult synthesize(String originalQuestion, List<Atom> atoms) {
        Objects.requireNonNull(originalQuestion, "originalQuestion required");
        Objects.requireNonNull(atoms, "atoms required");

        if (atoms.isEmpty()) {
            return AotResult.empty(originalQuestion);
        }

        // Filter to solved atoms with sufficient confidence
        List<Atom> relevantAtoms = atoms.stream()
            .filter(a -> a.isSolved() && a.getConfidence() >= minConfidenceThreshold)
            .collect(Collectors.toList());

        // Example: with threshold 30 and solved atoms at 20 and 25, the first filter keeps none,
        // so both come back through this fallback.
        if (relevantAtoms.isEmpty()) {
            // Fall back to all solved atoms
            relevantAtoms = atoms.stream()
                .filter(Atom::isSolved)
                .collect(Collectors.toList());
        }

        if (relevantAtoms.isEmpty()) {
            return AotResult.failed(originalQuestion, "No atoms were successfully solved");
        }

        // A single atom bypasses the strategy entirely, so even LLM_SYNTHESIS makes no model call
        // here, and the atom's own confidence becomes the result's.
        if (relevantAtoms.size() == 1) {
            // Single atom - use its solution directly
            Atom single = relevantAtoms.get(0);
            return AotResult.builder()
                .originalQuestion(originalQuestion)
                .answer(single.getSolution())
                .confidence(single.getConfidence())
                .reasoning("Direct answer from single atom: " + single.getDescription())
                .atoms(relevantAtoms)
                .build();
        }

        // Use strategy to synthesize
        return switch (strategy) {
            // The switch names every SynthesisStrategy constant and has no default, so a new
            // strategy will not compile until it gets a case here.
            case WEIGHTED_COMBINATION -> synthesizeWeighted(originalQuestion, relevantAtoms);
            case LLM_SYNTHESIS -> synthesizeWithLLM(originalQuestion, relevantAtoms);
            case HIGHEST_CONFIDENCE -> selectHighestConfidence(originalQuestion, relevantAtoms);
            case CONCATENATE -> concatenateAll(originalQuestion, relevantAtoms);
        };
    }

    /**
     * Weighted combination based on confidence and atom type.
     */
    private AotResult synthesizeWeighted(String question, List<Atom> atoms) {
        // Sort by weight (combination of confidence and type importance)
        atoms.sort((a, b) -> {
            // Orders by type priority descending, then by confidence descending, so a VALIDATION
            // atom at 60 sorts ahead of a REASONING atom at 95.
            int typeA = getTypePriority(a.getType());
            int typeB = getTypePriority(b.getType());
            if (typeA != typeB) {
                return Integer.compare(typeB, typeA);
            }
            return Float.compare(b.getConfidence(), a.getConfidence());
        });

        // Take highest priority + high confidence combination
        Optional<Atom> synthesisAtom = atoms.stream()
            .filter(a -> a.getType() == Atom.AtomType.SYNTHESIS || a.getType() == Atom.AtomType.VALIDATION)
            .findFirst();

        // After the sort, this is the highest-confidence SYNTHESIS atom, or failing that the
        // highest-confidence VALIDATION atom. The answer comes from that one atom, but the
        // confidence is the mean over all relevant atoms; 90 and 60 give 75.
        if (synthesisAtom.isPresent()) {
            Atom sa = synthesisAtom.get();
            float avgConfidence = (float) atoms.stream()
                .mapToDouble(Atom::getConfidence)
                .average()
                .orElse(50.0);

            return AotResult.builder()
                .originalQuestion(question)
                .answer(sa.getSolution())
                .confidence(avgConfidence)
                .reasoning(buildReasoning(atoms))
                .atoms(atoms)
                .build();
        }

        // Fall back to LLM synthesis
        return synthesizeWithLLM(question, atoms);
    }

    /**
     * Higher ranks sort first. The switch expression has no default, so each new AtomType needs a
     * rank here before the class compiles.
     */
    private int getTypePriority(Atom.AtomType type) {
        return switch (type) {
            case SYNTHESIS -> 3;
            case VALIDATION -> 2;
            case COMPUTATION, REASONING -> 1;
            case RETRIEVAL -> 0;
        };
    }

    /**
     * Use LLM to synthesize atom results.
     */
    private AotResult synthesizeWithLLM(String question, List<Atom> atoms) {
        // Each atom becomes one line, such as "- [REASONING] Check units (Confidence: 85%): …",
        // with the confidence rounded to a whole number by %.0f.
        String atomSummary = atoms.stream()
            .map(a -> String.format("- [%s] %s (Confidence: %.0f%%): %s",
                a.getType(), a.getDescription(), a.getConfidence(), a.getSolution()))
            .collect(Collectors.joining("\n"));

        String prompt = String.format(SYNTHESIS_PROMPT, question, atomSummary);

        String response = llmClient.chat(prompt).getContent();

        // Parse response
        return parseResponse(question, response, atoms);
    }

    /**
     * Select the atom with highest confidence.
     */
    private AotResult selectHighestConfidence(String question, List<Atom> atoms) {
        // On a tie, max keeps the earlier atom. The list holds at least two atoms at this point,
        // so the orElse default is not reached.
        Atom best = atoms.stream()
            .max((a, b) -> Float.compare(a.getConfidence(), b.getConfidence()))
            .orElse(atoms.get(0));

        return AotResult.builder()
            .originalQuestion(question)
            .answer(best.getSolution())
            .confidence(best.getConfidence())
            .reasoning("Selected highest confidence atom: " + best.getDescription())
            .atoms(atoms)
            .build();
    }

    /**
     * Concatenate all atom solutions.
     */
    private AotResult concatenateAll(String question, List<Atom> atoms) {
        String combined = atoms.stream()
            .map(a -> a.getDescription() + ": " + a.getSolution())
            .collect(Collectors.joining("\n\n"));

        // A plain mean with no type weighting; 80, 60 and 40 give 60.
        float avgConfidence = (float) atoms.stream()
            .mapToDouble(Atom::getConfidence)
            .average()
            .orElse(50.0);

        return AotResult.builder()
            .originalQuestion(question)
            .answer(combined)
            .confidence(avgConfidence)
            .reasoning("Concatenated all atom solutions")
            .atoms(atoms)
            .build();
    }

    /**
     * Used only by the weighted path. Produces entries like "Parse input: 85% confidence" joined
     * with "; ".
     */
    private String buildReasoning(List<Atom> atoms) {
        return atoms.stream()
            .map(a -> String.format("%s: %.0f%% confidence", a.getDescription(), a.getConfidence()))
            .collect(Collectors.joining("; "));
    }

    private AotResult parseResponse(String question, String response, List<Atom> atoms) {
        String answer = "";
        String reasoning = "";
        float confidence = 50.0f;

        // Each marker is found by its first case-sensitive occurrence, so a lowercase label, or a
        // marker word repeated inside the answer text, moves the cut points.
        int answerIdx = response.indexOf("ANSWER:");
        int reasoningIdx = response.indexOf("REASONING:");
        int confidenceIdx = response.indexOf("CONFIDENCE:");

        if (answerIdx >= 0) {
            // The answer stops at the next marker that follows it: REASONING if that comes after
            // ANSWER, otherwise CONFIDENCE, otherwise the end of the reply. The offsets 7, 10 and
            // 11 are the lengths of the three labels.
            int endIdx = reasoningIdx > answerIdx ? reasoningIdx :
                         confidenceIdx > answerIdx ? confidenceIdx : response.length();
            answer = response.substring(answerIdx + 7, endIdx).trim();
        }

        if (reasoningIdx >= 0) {
            // If CONFIDENCE appears before REASONING, the reasoning runs to the end of the reply
            // and includes any trailing text.
            int endIdx = confidenceIdx > reasoningIdx ? confidenceIdx : response.length();
            reasoning = response.substring(reasoningIdx + 10, endIdx).trim();
        }

        if (confidenceIdx >= 0) {
            // Takes everything after the label, so text that follows the number on later lines is
            // discarded by the regex below.
            String confStr = response.substring(confidenceIdx + 11).trim();
            // Keeps only the first number: "85% (2 of 3)" becomes 85. A result that does not parse
            // leaves the default of 50.
            confStr = confStr.replaceFirst("(?s)^[^0-9]*([0-9]+(?:\\.[0-9]+)?).*", "$1");
            try {
                confidence = Float.parseFloat(confStr);
            } catch (NumberFormatException e) {
                // Use default
            }
        }

        // A missing or blank ANSWER section falls back to the raw reply, while a missing REASONING
        // section simply leaves the reasoning empty.
        if (answer.isEmpty()) {
            answer = response; // Use entire response as answer
        }

        return AotResult.builder()
            .originalQuestion(question)
            .answer(answer)
            .confidence(confidence)
            .reasoning(reasoning)
            .atoms(atoms)
            .build();
    }

    /**
     * Synthesis strategies.
     */
    public enum SynthesisStrategy {
        /** Combine using type priority and confidence weighting */
        WEIGHTED_COMBINATION,
        /** Use LLM to synthesize all atoms */
        LLM_SYNTHESIS,
        /** Select highest confidence atom's solution */
        HIGHEST_CONFIDENCE,
        /** Concatenate all solutions */
        CONCATENATE
    }
}
