package com.zalsavan.prompt.aot;

import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Solves atoms using parallel execution where possible.
 * Independent atoms (no dependencies) can be solved concurrently.
 */
public class AtomSolver {

    /**
     * Matches "Confidence: 85%" or "confidence 72.5" in any case and captures only the number; the
     * percent sign is optional.
     */
    private static final Pattern CONFIDENCE_PATTERN = Pattern.compile(
        "(?i)confidence[:\\s]+([0-9]+(?:\\.[0-9]+)?)\\s*%?"
    );

    private final LLMClient llmClient;
    private final ExecutorService executor;
    private final int timeoutSeconds;
    private final boolean includeContext;

    public AtomSolver(LLMClient llmClient) {
        // The default pool has 4 threads, allows 60 seconds per atom and includes dependency
        // context. The solver creates this pool, and shutdown() stops it.
        this(llmClient, Executors.newFixedThreadPool(4), 60, true);
    }

    public AtomSolver(LLMClient llmClient, ExecutorService executor, int timeoutSeconds, boolean includeContext) {
        this.llmClient = Objects.requireNonNull(llmClient, "llmClient required");
        this.executor = executor;
        this.timeoutSeconds = timeoutSeconds;
        this.includeContext = includeContext;
    }

    /**
     * Solve all atoms in the list, handling dependencies.
     * Atoms with satisfied dependencies are solved in parallel.
     */
    public List<Atom> solve(List<Atom> atoms) {
        if (atoms == null || atoms.isEmpty()) {
            return List.of();
        }

        // Build atom map for quick lookup; a repeated id keeps its first atom as the dependency
        Map<String, Atom> atomMap = atoms.stream()
            .collect(Collectors.toMap(Atom::getId, a -> a, (first, repeated) -> first));

        // Group atoms by dependency level for parallel execution
        List<List<Atom>> levels = groupByLevel(atoms, atomMap);

        // Solve each level sequentially, but atoms within a level in parallel
        for (List<Atom> level : levels) {
            // Levels run strictly in order, so a dependency's solution already exists when
            // buildPrompt reads it.
            solveLevel(level, atomMap);
        }

        // Returns the caller's list. Each atom in it now carries its status, solution and
        // confidence.
        return atoms;
    }

    /**
     * Group atoms by dependency level (topological sort).
     * Level 0 = no dependencies, Level 1 = depends on Level 0, etc.
     */
    private List<List<Atom>> groupByLevel(List<Atom> atoms, Map<String, Atom> atomMap) {
        List<List<Atom>> levels = new ArrayList<>();
        Set<String> solved = new HashSet<>();

        // Each pass adds at least one atom, either through the fallback below or normally, so the
        // loop always ends. It counts distinct ids, since atoms with a repeated id share one.
        while (solved.size() < atomMap.size()) {
            List<Atom> currentLevel = new ArrayList<>();

            for (Atom atom : atoms) {
                if (solved.contains(atom.getId())) {
                    continue;
                }

                // Check if all dependencies are solved
                boolean depsReady = atom.getDependencies().stream()
                    .allMatch(solved::contains);

                // Atoms are only added to solved after the scan, so an atom whose dependency was
                // picked in this same pass waits for the next level. For example, with A (no deps)
                // and B (needs A), the levels are [A] and then [B].
                if (depsReady) {
                    currentLevel.add(atom);
                }
            }

            // A cycle, or a dependency id missing from the list, puts every remaining atom into
            // one final level. Their unsolved dependencies contribute no context.
            if (currentLevel.isEmpty()) {
                // Circular dependency or missing dependency - just add remaining
                for (Atom atom : atoms) {
                    if (!solved.contains(atom.getId())) {
                        currentLevel.add(atom);
                    }
                }
            }

            for (Atom atom : currentLevel) {
                solved.add(atom.getId());
            }
            levels.add(currentLevel);
        }

        return levels;
    }

    /**
     * Solve all atoms in a level (can be parallel).
     */
    private void solveLevel(List<Atom> level, Map<String, Atom> atomMap) {
        // A single atom runs on the calling thread, and no timeout applies to it.
        if (level.size() == 1) {
            // Single atom - no need for parallelism overhead
            solveAtom(level.get(0), atomMap);
            return;
        }

        // Multiple atoms - solve in parallel
        List<CompletableFuture<Void>> futures = level.stream()
            .map(atom -> CompletableFuture.runAsync(
                () -> solveAtom(atom, atomMap),
                executor))
            .collect(Collectors.toList());

        // Wait for all to complete
        try {
            // The timeout grows with the level size: 3 atoms at 60 seconds each give 180 seconds
            // for the whole level.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .get(timeoutSeconds * level.size(), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            markFailed(level, "Interrupted");
        } catch (ExecutionException | TimeoutException e) {
            // Only atoms that are not yet SOLVED are overwritten; see markFailed.
            markFailed(level, e.getMessage());
        }
    }

    /**
     * Solve a single atom.
     */
    private void solveAtom(Atom atom, Map<String, Atom> atomMap) {
        atom.setStatus(Atom.AtomStatus.IN_PROGRESS);

        try {
            // Build prompt with context from dependencies
            String prompt = buildPrompt(atom, atomMap);

            // Call LLM
            String response = llmClient.chat(prompt).getContent();

            // Extract solution and confidence
            atom.setSolution(extractSolution(response));
            // Confidence is read from the raw response, before the marker is stripped from the
            // solution.
            atom.setConfidence(extractConfidence(response));
            atom.setStatus(Atom.AtomStatus.SOLVED);

        } catch (Exception e) {
            // Any exception is recorded on the atom and not rethrown, so the other atoms in the
            // level still run.
            atom.setSolution("Error: " + e.getMessage());
            atom.setStatus(Atom.AtomStatus.FAILED);
        }
    }

    /**
     * Build the prompt for an atom, including context from dependencies.
     */
    private String buildPrompt(Atom atom, Map<String, Atom> atomMap) {
        StringBuilder sb = new StringBuilder();

        // Only solved dependencies add a line. Failed or unknown ids are skipped, but the header
        // is still written.
        if (includeContext && atom.hasDependencies()) {
            sb.append("Context from previous analysis:\n");
            for (String depId : atom.getDependencies()) {
                Atom dep = atomMap.get(depId);
                if (dep != null && dep.isSolved()) {
                    sb.append("- ").append(dep.getDescription())
                      .append(": ").append(dep.getSolution()).append("\n");
                }
            }
            sb.append("\n");
        }

        sb.append(atom.getPrompt());
        // This wording matches CONFIDENCE_PATTERN, so the score can be parsed back from the reply.
        sb.append("\n\nProvide your answer and end with 'Confidence: X%' where X is 0-100.");

        return sb.toString();
    }

    /**
     * Extract the solution from the LLM response.
     */
    private String extractSolution(String response) {
        // Remove confidence marker if present
        String cleaned = response.replaceAll("(?i)\\n?confidence[:\\s]+[0-9]+(?:\\.[0-9]+)?\\s*%?", "");
        // Every confidence marker is removed, not just the first, together with one preceding
        // newline.
        return cleaned.trim();
    }

    /**
     * Extract confidence score from the LLM response.
     */
    private float extractConfidence(String response) {
        // The first match wins, and the value is not clamped, so "Confidence: 150%" yields 150.
        Matcher matcher = CONFIDENCE_PATTERN.matcher(response);
        if (matcher.find()) {
            try {
                return Float.parseFloat(matcher.group(1));
            } catch (NumberFormatException e) {
                return 50.0f;
            }
        }
        // With no marker, the atom gets 50.
        return 50.0f; // Default medium confidence
    }

    /**
     * Mark atoms as failed with a reason.
     */
    private void markFailed(List<Atom> atoms, String reason) {
        for (Atom atom : atoms) {
            if (atom.getStatus() != Atom.AtomStatus.SOLVED) {
                atom.setSolution("Failed: " + reason);
                atom.setStatus(Atom.AtomStatus.FAILED);
            }
        }
    }

    /**
     * Solve a single atom (for use outside of decomposition flow).
     */
    public Atom solveSingle(Atom atom) {
        // With an empty map no dependency is found, so no context lines are added.
        solveAtom(atom, Map.of());
        return atom;
    }

    /**
     * Shutdown the executor.
     */
    public void shutdown() {
        // Does not wait for running tasks. It also stops an executor passed in by the caller.
        executor.shutdown();
    }
}
