/*
 * Static factories that each return an anonymous CriteriaCheck; its evaluate turns one output
 * string into a CheckResult pass or fail with a message, under the fixed name from getName. Most
 * checks only inspect the text, but shellCommand writes the output to a temp file and runs an
 * external command, and llmCheck sends the output to an LLM and parses a score from the reply.
 * Factory arguments are captured by the anonymous classes and reused on every evaluate call.
 * CompletionCriteria matches results back to checks by these names, so checks built by the same
 * factory share a name.
 */
package com.zalsavan.refinement;

import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Built-in criteria checks for common validation scenarios
 */
public final class BuiltInChecks {

    /**
     * Only the static factories are used; the class is never instantiated.
     */
    private BuiltInChecks() {}

    /**
     * Check: Output must contain specific text
     */
    public static CriteriaCheck mustContain(String... required) {
        return new CriteriaCheck() {
            @Override
            public String getName() {
                return "must-contain";
            }

            @Override
            public CheckResult evaluate(String output) {
                // Every missing string is gathered before reporting, and matching is
                // case-sensitive. With no arguments, nothing is missing and the check passes.
                List<String> missing = new ArrayList<>();
                for (String s : required) {
                    if (!output.contains(s)) {
                        missing.add(s);
                    }
                }

                if (missing.isEmpty()) {
                    return CheckResult.pass(getName());
                }
                return CheckResult.fail(getName(),
                    "Missing: " + String.join(", ", missing));
            }
        };
    }

    /**
     * Check: Output must not contain specific text
     */
    public static CriteriaCheck mustNotContain(String... forbidden) {
        return new CriteriaCheck() {
            @Override
            public String getName() {
                return "must-not-contain";
            }

            @Override
            public CheckResult evaluate(String output) {
                List<String> found = new ArrayList<>();
                for (String s : forbidden) {
                    // Any forbidden string found anywhere in the output counts, and each one found
                    // is listed in the failure message.
                    if (output.contains(s)) {
                        found.add(s);
                    }
                }

                if (found.isEmpty()) {
                    return CheckResult.pass(getName());
                }
                return CheckResult.fail(getName(),
                    "Found forbidden: " + String.join(", ", found));
            }
        };
    }

    /**
     * Check: Output must match a regex pattern
     */
    public static CriteriaCheck matchesPattern(String regex) {
        // The regex is compiled once, when the factory is called, so an invalid pattern throws at
        // that point rather than on each evaluate.
        Pattern pattern = Pattern.compile(regex);
        return new CriteriaCheck() {
            @Override
            public String getName() {
                return "regex-match";
            }

            @Override
            public CheckResult evaluate(String output) {
                // find() passes if the pattern matches anywhere in the output; the whole output
                // does not have to match.
                if (pattern.matcher(output).find()) {
                    return CheckResult.pass(getName());
                }
                return CheckResult.fail(getName(), "Pattern not found: " + regex);
            }
        };
    }

    /**
     * Check: Word count within range
     */
    public static CriteriaCheck wordCount(int min, int max) {
        return new CriteriaCheck() {
            @Override
            public String getName() {
                return "word-count";
            }

            @Override
            public CheckResult evaluate(String output) {
                // Words are runs of text between whitespace runs, so "one two\n three" counts 3.
                // Both bounds are inclusive.
                int count = output.split("\\s+").length;
                if (count >= min && count <= max) {
                    return CheckResult.pass(getName(), "Word count: " + count);
                }
                return CheckResult.fail(getName(),
                    String.format("Word count %d not in range [%d, %d]", count, min, max));
            }
        };
    }

    /**
     * Check: Run shell command (e.g., compiler, tests)
     */
    public static CriteriaCheck shellCommand(String command) {
        // The default name is "shell-" plus the first word of the command, so "mvn test" becomes
        // "shell-mvn". Two commands with the same first word therefore share one name.
        return shellCommand("shell-" + command.split("\\s+")[0], command);
    }

    /**
     * Check: Run shell command under the given check name
     */
    public static CriteriaCheck shellCommand(String name, String command) {
        return new CriteriaCheck() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public CheckResult evaluate(String output) {
                // The command reads the output from a file whose path replaces each "$OUTPUT" in
                // the command text; the resulting string is run by sh -c.
                try {
                    // Write output to temp file for command to check
                    File tempFile = File.createTempFile("refinement", ".txt");
                    try {
                        // The writer is closed before the process starts, so the data is flushed
                        // to the file before the command reads it.
                        try (FileWriter writer = new FileWriter(tempFile)) {
                            writer.write(output);
                        }

                        // Execute command
                        ProcessBuilder pb = new ProcessBuilder("sh", "-c",
                            command.replace("$OUTPUT", tempFile.getAbsolutePath()));
                        // Only the exit code is used, so the process streams are discarded
                        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                        pb.redirectError(ProcessBuilder.Redirect.DISCARD);

                        Process process = pb.start();
                        // An interrupt kills the process and is rethrown as a cancellation
                        boolean waitedSuccessfully;
                        try {
                            // The wait is capped at 30 seconds. waitFor returns false when the
                            // process is still running at that point.
                            waitedSuccessfully = process.waitFor(30, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // The child is killed and the thread's interrupt flag is restored
                            // before the cancellation is thrown, so callers up the stack can still
                            // see the interrupt.
                            process.destroyForcibly();
                            Thread.currentThread().interrupt();
                            throw new CancellationException(
                                    "refinement check " + getName() + " interrupted", e);
                        }
                        if (!waitedSuccessfully) {
                            // A timed-out process is killed, so it does not outlive the check, and
                            // the check fails with no exit code.
                            process.destroyForcibly();
                            return CheckResult.fail(getName(), "Command timed out");
                        }

                        int exitCode = process.exitValue();
                        // Exit code 0 is the only pass; any other code is reported in the failure
                        // message, for example "Exit code: 1".
                        if (exitCode == 0) {
                            return CheckResult.pass(getName());
                        }
                        return CheckResult.fail(getName(), "Exit code: " + exitCode);

                    } finally {
                        // The temp file is removed whether the check passed, failed or threw. If
                        // deletion fails, the file is scheduled for removal when the JVM exits.
                        if (!tempFile.delete()) {
                            tempFile.deleteOnExit();
                        }
                    }

                } catch (CancellationException e) {
                    // Cancellation is caught here so it propagates instead of being turned into a
                    // failed result by the generic handler below.
                    throw e;
                } catch (Exception e) {
                    // Any other failure, such as a temp file or process start error, becomes a
                    // failed check instead of an exception.
                    return CheckResult.fail(getName(), "Error: " + e.getMessage());
                }
            }
        };
    }

    /**
     * Check: LLM evaluates quality
     */
    public static CriteriaCheck llmCheck(LLMClient llm, String question, double threshold) {
        return new CriteriaCheck() {
            @Override
            public String getName() {
                return "llm-check";
            }

            @Override
            public CheckResult evaluate(String output) {
                // The prompt asks for a "SCORE:" line, which the pattern below depends on.
                String prompt = String.format(
                    "Evaluate the following content:\n\n%s\n\n" +
                    "Question: %s\n\n" +
                    "Rate from 0 to 100 and explain briefly.\n" +
                    "Format: SCORE: [0-100]\nREASON: [explanation]\n",
                    output, question
                );

                try {
                    ChatResponse response = llm.chat(prompt);
                    String content = response.getContent();

                    // Only the first "SCORE:" followed by one to three digits is read.
                    Pattern scorePattern = Pattern.compile("SCORE:\\s*(\\d{1,3})");
                    Matcher matcher = scorePattern.matcher(content);

                    if (matcher.find()) {
                        int score = Integer.parseInt(matcher.group(1));
                        // The score is scaled to 0–1 and compared with the threshold. For example,
                        // SCORE: 72 gives 0.72, which passes a threshold of 0.7. Against 0.8 it
                        // fails with "Score 72 below threshold 80%".
                        double normalized = score / 100.0;

                        if (normalized >= threshold) {
                            return CheckResult.pass(getName(), "Score: " + score);
                        }
                        return CheckResult.fail(getName(),
                            String.format("Score %d below threshold %.0f%%", score, threshold * 100));
                    }

                } catch (Exception e) {
                    // Errors from the LLM call or from reading its reply are reported as a failed
                    // check.
                    return CheckResult.fail(getName(), "LLM check failed: " + e.getMessage());
                }

                // This is reached when the reply has no line matching the score pattern.
                return CheckResult.fail(getName(), "Could not parse LLM response");
            }
        };
    }

    /**
     * Check: Custom predicate
     */
    public static CriteriaCheck custom(String name, Predicate<String> predicate, String failMessage) {
        return new CriteriaCheck() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public CheckResult evaluate(String output) {
                // The caller's predicate decides the result, and the name passed to the factory
                // labels both outcomes.
                if (predicate.test(output)) {
                    return CheckResult.pass(name);
                }
                return CheckResult.fail(name, failMessage);
            }
        };
    }

    /**
     * Check: Valid JSON
     */
    public static CriteriaCheck validJson() {
        return new CriteriaCheck() {
            @Override
            public String getName() {
                return "valid-json";
            }

            @Override
            public CheckResult evaluate(String output) {
                try {
                    // Passes when the trimmed output is wrapped in {…} or […]. The text between
                    // the brackets is not examined.
                    if (output.trim().startsWith("{") && output.trim().endsWith("}") ||
                        output.trim().startsWith("[") && output.trim().endsWith("]")) {
                        return CheckResult.pass(getName());
                    }
                    return CheckResult.fail(getName(), "Not valid JSON structure");
                } catch (Exception e) {
                    return CheckResult.fail(getName(), "JSON parse error: " + e.getMessage());
                }
            }
        };
    }

    /**
     * Check: Minimum number of lines
     */
    public static CriteriaCheck minLines(int min) {
        return new CriteriaCheck() {
            @Override
            public String getName() {
                return "min-lines";
            }

            @Override
            public CheckResult evaluate(String output) {
                // split drops trailing empty strings, so "a\nb\n" counts 2 lines, while "a\n\nb"
                // counts 3.
                int lines = output.split("\n").length;
                if (lines >= min) {
                    return CheckResult.pass(getName(), "Lines: " + lines);
                }
                return CheckResult.fail(getName(),
                    String.format("Only %d lines, need at least %d", lines, min));
            }
        };
    }
}
