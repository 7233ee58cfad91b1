/*
 * Turns a problem statement into a list of Atom objects for later solving. decompose first checks
 * the lowercased text for keyword groups and, on the first group that matches, returns a fixed
 * template whose ids and dependencies are wired to each other. Only when no group matches, or
 * heuristics are off, does it send DECOMPOSITION_PROMPT to the LLM and turn the reply into atoms
 * with parseAtoms. Ids take the form atom-n in both paths, and dependency lists refer to atoms by
 * those ids.
 */
package com.zalsavan.prompt.aot;

import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates atomic reasoning steps from complex problems.
 * <p>
 * Given a complex problem or question, breaks it down into:
 * <ul>
 *   <li>Independent sub-problems when possible</li>
 *   <li>Sequential steps with dependencies when needed</li>
 *   <li>Clear, focused prompts for each atom</li>
 * </ul>
 */
public class AtomGenerator {

    /**
     * Asks for blocks in the ATOM, TYPE, PROMPT, DEPENDS layout that ATOM_PATTERN reads back; the
     * problem goes in at the single %s through String.format, so the template must hold no other
     * percent sign, while percent signs inside the problem pass through as argument text.
     */
    private static final String DECOMPOSITION_PROMPT = """
        You are an expert at breaking down complex problems into independent reasoning atoms.

        Given a problem, decompose it into atomic steps that can be solved independently.
        Each atom should:
        1. Be self-contained and focused on one specific sub-task
        2. Have clear inputs and outputs
        3. Be independent of other atoms when possible
        4. Have dependencies listed if it needs results from other atoms

        Format your response as:
        ATOM 1: [description]
        TYPE: [REASONING|RETRIEVAL|COMPUTATION|VALIDATION]
        PROMPT: [the specific question/task for this atom]
        DEPENDS: [comma-separated atom numbers, or NONE]

        ATOM 2: [description]
        ...

        Problem to decompose:
        %s
        """;

    /**
     * Group 2 and group 4 may span lines because of DOTALL. Group 5 ends at the next "ATOM n:" in
     * any case or at end of input, so each DEPENDS value stops where the next block starts and ids
     * such as "atom-1" inside it are kept.
     */
    private static final Pattern ATOM_PATTERN = Pattern.compile(
            "ATOM\\s+(\\d+):\\s*(.+?)\\s*TYPE:\\s*(\\w+)\\s*PROMPT:\\s*(.+?)\\s*DEPENDS:\\s*(.+?)(?=ATOM\\s+\\d+:|$)",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE
    );

    private final LLMClient llmClient;
    /**
     * Caps only the atoms parsed from an LLM reply; the heuristic templates are fixed at three or
     * four atoms.
     */
    private final int maxAtoms;
    /**
     * When false, decompose skips the keyword templates and always calls the LLM.
     */
    private final boolean useHeuristics;

    public AtomGenerator(LLMClient llmClient) {
        this(llmClient, 10, true);
    }

    public AtomGenerator(LLMClient llmClient, int maxAtoms, boolean useHeuristics) {
        this.llmClient = Objects.requireNonNull(llmClient, "llmClient required");
        // Not checked: zero or less makes parseAtoms return an empty list for any reply.
        this.maxAtoms = maxAtoms;
        this.useHeuristics = useHeuristics;
    }

    /**
     * Generate atoms from a problem description.
     *
     * @param problem the complex problem to decompose
     * @return list of atomic reasoning steps
     */
    public List<Atom> decompose(String problem) {
        Objects.requireNonNull(problem, "problem required");

        // Try heuristic decomposition first
        if (useHeuristics) {
            // A non-empty template ends the call here, so no LLM request is made for a problem
            // that hits a keyword group.
            List<Atom> heuristicAtoms = decomposeWithHeuristics(problem);
            if (!heuristicAtoms.isEmpty()) {
                return heuristicAtoms;
            }
        }

        // Fall back to LLM-based decomposition
        return decomposeWithLLM(problem);
    }

    /**
     * Decompose using heuristic patterns.
     */
    private List<Atom> decomposeWithHeuristics(String problem) {
        List<Atom> atoms = new ArrayList<>();
        // Lowercased once with Locale.ROOT, so the keyword checks below can use lowercase literals
        // whatever the default locale is.
        String lower = problem.toLowerCase(Locale.ROOT);

        // Calculation problems
        if (containsCalculationKeywords(lower)) {
            // The groups are tried in this order and only the first match is used: "calculate the
            // difference in cost" contains calculate, so it gets the calculation template even
            // though difference is a comparison keyword.
            atoms.addAll(generateCalculationAtoms(problem));
        }
        // Comparison problems
        else if (containsComparisonKeywords(lower)) {
            atoms.addAll(generateComparisonAtoms(problem));
        }
        // List problems
        else if (containsListKeywords(lower)) {
            atoms.addAll(generateListAtoms(problem));
        }

        return atoms;
    }

    private boolean containsCalculationKeywords(String text) {
        // Substring matches, except "sum", which must be a word, so "summarize" does not count.
        return text.contains("calculate") || text.contains("compute") ||
               text.matches("(?s).*\\bsums?\\b.*") || text.contains("total") ||
               text.contains("average") || text.contains("percentage");
    }

    private boolean containsComparisonKeywords(String text) {
        return text.contains("compare") || text.contains("difference") ||
               text.contains("better") || text.contains("versus") ||
               text.contains("pros and cons");
    }

    /**
     * With (?s) the test also covers problems spanning several lines; "listing" and "lists" still
     * count, since only the start of the word is anchored.
     */
    private boolean containsListKeywords(String text) {
        // "list" must start a word, so "specialist" does not count.
        return text.matches("(?s).*\\blist.*") || text.contains("enumerate") ||
               text.contains("name all") || text.contains("what are the");
    }

    /**
     * Builds four atoms in three levels: atom-1 and atom-2 have no dependencies, atom-3 needs both
     * and atom-4 needs atom-3, with priorities 1, 1, 2, 3 following that depth. The dependency
     * strings must equal these literal ids.
     */
    private List<Atom> generateCalculationAtoms(String problem) {
        List<Atom> atoms = new ArrayList<>();

        atoms.add(Atom.builder()
                .id("atom-1")
                .description("Identify values and variables")
                .prompt("From the following problem, extract all numerical values and variables: " + problem)
                .type(Atom.AtomType.RETRIEVAL)
                .priority(1)
                .build());

        atoms.add(Atom.builder()
                .id("atom-2")
                .description("Identify required operations")
                .prompt("What mathematical operations are needed to solve: " + problem)
                .type(Atom.AtomType.REASONING)
                .priority(1)
                .build());

        atoms.add(Atom.builder()
                .id("atom-3")
                .description("Perform calculation")
                .prompt("Given the values and operations identified, calculate the result for: " + problem)
                .type(Atom.AtomType.COMPUTATION)
                .dependencies(List.of("atom-1", "atom-2"))
                .priority(2)
                .build());

        // Unlike atoms 1 to 3, this prompt leaves out the problem text; its only link to the task
        // is the dependency on atom-3.
        atoms.add(Atom.builder()
                .id("atom-4")
                .description("Verify result")
                .prompt("Verify the calculation result is correct and makes sense in context")
                .type(Atom.AtomType.VALIDATION)
                .dependencies(List.of("atom-3"))
                .priority(3)
                .build());

        return atoms;
    }

    /**
     * Three independent priority-1 atoms, followed by atom-4 of type SYNTHESIS, which lists all
     * three as dependencies.
     */
    private List<Atom> generateComparisonAtoms(String problem) {
        List<Atom> atoms = new ArrayList<>();

        atoms.add(Atom.builder()
                .id("atom-1")
                .description("Analyze first option")
                .prompt("Analyze the first option/item in: " + problem)
                .type(Atom.AtomType.REASONING)
                .priority(1)
                .build());

        atoms.add(Atom.builder()
                .id("atom-2")
                .description("Analyze second option")
                .prompt("Analyze the second option/item in: " + problem)
                .type(Atom.AtomType.REASONING)
                .priority(1)
                .build());

        atoms.add(Atom.builder()
                .id("atom-3")
                .description("Identify comparison criteria")
                .prompt("What criteria should be used to compare options in: " + problem)
                .type(Atom.AtomType.REASONING)
                .priority(1)
                .build());

        atoms.add(Atom.builder()
                .id("atom-4")
                .description("Synthesize comparison")
                .prompt("Compare the options based on the identified criteria")
                .type(Atom.AtomType.SYNTHESIS)
                .dependencies(List.of("atom-1", "atom-2", "atom-3"))
                .priority(2)
                .build());

        return atoms;
    }

    /**
     * A straight chain in which atom-2 depends on atom-1 and atom-3 on atom-2, with priorities 1,
     * 2 and 3.
     */
    private List<Atom> generateListAtoms(String problem) {
        List<Atom> atoms = new ArrayList<>();

        atoms.add(Atom.builder()
                .id("atom-1")
                .description("Identify category/domain")
                .prompt("What category or domain does this question belong to: " + problem)
                .type(Atom.AtomType.RETRIEVAL)
                .priority(1)
                .build());

        atoms.add(Atom.builder()
                .id("atom-2")
                .description("Generate initial list")
                .prompt("List all relevant items for: " + problem)
                .type(Atom.AtomType.REASONING)
                .dependencies(List.of("atom-1"))
                .priority(2)
                .build());

        atoms.add(Atom.builder()
                .id("atom-3")
                .description("Validate and filter")
                .prompt("Verify each item is relevant and remove any that don't fit")
                .type(Atom.AtomType.VALIDATION)
                .dependencies(List.of("atom-2"))
                .priority(3)
                .build());

        return atoms;
    }

    /**
     * Decompose using LLM.
     */
    private List<Atom> decomposeWithLLM(String problem) {
        String prompt = String.format(DECOMPOSITION_PROMPT, problem);
        // Errors from the client are not caught here, so they reach the caller of decompose.
        String response = llmClient.chat(prompt).getContent();
        return parseAtoms(response);
    }

    /**
     * Parse atoms from LLM response.
     */
    List<Atom> parseAtoms(String response) {
        List<Atom> atoms = new ArrayList<>();
        Matcher matcher = ATOM_PATTERN.matcher(response);

        // find() runs before the size test, and the loop ends once maxAtoms atoms exist: a reply
        // with 12 blocks and a cap of 10 yields the first 10, in reply order.
        while (matcher.find() && atoms.size() < maxAtoms) {
            // "ATOM 3:" becomes atom-3, the same form parseDependencies gives a bare number, so
            // "DEPENDS: 3" points at this atom; repeated numbers in a reply give repeated ids,
            // which are kept as they are.
            String id = "atom-" + matcher.group(1).trim();
            String description = matcher.group(2).trim();
            String typeStr = matcher.group(3).trim().toUpperCase(Locale.ROOT);
            String prompt = matcher.group(4).trim();
            String dependsStr = matcher.group(5).trim();

            Atom.AtomType type;
            try {
                type = Atom.AtomType.valueOf(typeStr);
            } catch (IllegalArgumentException e) {
                // The pattern matches TYPE in any case and the name is uppercased, so
                // "computation" maps to COMPUTATION; any name that is not a constant, such as
                // MATH, becomes REASONING, and SYNTHESIS is accepted though the prompt does not
                // offer it.
                type = Atom.AtomType.REASONING;
            }

            List<String> dependencies = parseDependencies(dependsStr);

            // Priority here is only 1 or 2: 1 with no dependencies and 2 with any, however deep
            // the chain.
            Atom atom = Atom.builder()
                    .id(id)
                    .description(description)
                    .prompt(prompt)
                    .type(type)
                    .dependencies(dependencies)
                    .priority(dependencies.isEmpty() ? 1 : 2)
                    .build();

            atoms.add(atom);
        }

        return atoms;
    }

    private List<String> parseDependencies(String dependsStr) {
        // NONE and N/A match in any case, but only as the whole trimmed value.
        if (dependsStr == null || dependsStr.equalsIgnoreCase("NONE") ||
                dependsStr.equalsIgnoreCase("N/A") || dependsStr.isBlank()) {
            return List.of();
        }

        List<String> deps = new ArrayList<>();
        // "1, 2,,atom-5" gives atom-1, atom-2 and atom-5: empty pieces are dropped, digit-only
        // pieces get the atom- prefix and other pieces are kept as written.
        for (String dep : dependsStr.split(",")) {
            String trimmed = dep.trim();
            if (!trimmed.isEmpty()) {
                // Normalize atom ID format
                if (trimmed.matches("\\d+")) {
                    deps.add("atom-" + trimmed);
                } else {
                    deps.add(trimmed);
                }
            }
        }

        return deps;
    }

    /**
     * Create a single atom for simple problems.
     */
    public static Atom singleAtom(String problem) {
        // Uses the whole problem as the prompt, under id atom-1 with no dependencies; AotProcessor
        // falls back to it when it skips decomposition or decomposition yields no atoms.
        return Atom.builder()
                .id("atom-1")
                .description("Direct answer")
                .prompt(problem)
                .type(Atom.AtomType.REASONING)
                .priority(1)
                .build();
    }
}
