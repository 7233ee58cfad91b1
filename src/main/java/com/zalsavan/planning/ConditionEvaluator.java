package com.zalsavan.planning;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates condition strings against a state map.
 * 
 * <p>Supports the following operators:</p>
 * <ul>
 *   <li>{@code ==} - equality</li>
 *   <li>{@code !=} - inequality</li>
 *   <li>{@code >=} - greater than or equal</li>
 *   <li>{@code <=} - less than or equal</li>
 *   <li>{@code >} - greater than</li>
 *   <li>{@code <} - less than</li>
 *   <li>{@code &&} - logical AND</li>
 *   <li>{@code ||} - logical OR</li>
 *   <li>{@code !} - logical NOT (prefix)</li>
 * </ul>
 * 
 * <p>Examples:</p>
 * <pre>
 * state.put("hunger", 42);
 * state.put("hasPlate", true);
 * ConditionEvaluator.evaluate("hunger > 50", state) // false
 * ConditionEvaluator.evaluate("hasPlate == true", state) // true
 * ConditionEvaluator.evaluate("hunger > 50 || hasPlate == true", state) // true
 * </pre>
 */
public final class ConditionEvaluator {
    
    private ConditionEvaluator() {
        // Utility class
    }
    
    // Pattern for simple conditions: variable operator value
    // Variable: word characters; value: the rest of the condition
    private static final Pattern SIMPLE_CONDITION = 
        Pattern.compile("(\\w+)\\s*(==|!=|>=|<=|>|<)\\s*(.+)");
    
    /**
     * Evaluates a condition string against the given state.
     * 
     * @param condition The condition string to evaluate
     * @param state The current state map
     * @return true if the condition is satisfied
     */
    public static boolean evaluate(String condition, Map<String, Object> state) {
        // Only a definite TRUE passes, so a condition naming an absent variable fails whether or
        // not it is negated: with x missing, both "x" and "!x" return false.
        return truth(condition, state) == Truth.TRUE;
    }

    /**
     * Three-valued logic for condition checking. {@code UNKNOWN} marks a variable the state
     * does not contain, so a missing variable is kept apart from one holding the wrong value.
     *
     * <p>{@code UNKNOWN} propagates through the operators rather than taking a default; only
     * a definite {@code TRUE} satisfies {@link #evaluate}.</p>
     */
    private enum Truth {
        TRUE, FALSE, UNKNOWN;

        static Truth of(boolean b) {
            return b ? TRUE : FALSE;
        }

        Truth negate() {
            return switch (this) {
                case TRUE -> FALSE;
                case FALSE -> TRUE;
                case UNKNOWN -> UNKNOWN;
            };
        }
    }

    private static Truth truth(String condition, Map<String, Object> state) {
        // Null or blank is vacuously satisfied, so an empty precondition or goal condition never
        // blocks.
        if (condition == null || condition.isBlank()) {
            return Truth.TRUE;
        }

        String trimmed = condition.trim();
        
        // Handle literal true/false
        if ("true".equalsIgnoreCase(trimmed)) {
            return Truth.TRUE;
        }
        if ("false".equalsIgnoreCase(trimmed)) {
            return Truth.FALSE;
        }

        // Handle AND, once no || is left, so && binds tighter. Kleene conjunction:
        // a definite false still refutes the whole; otherwise one unknown keeps it unknown.
        if (trimmed.contains("&&") && !trimmed.contains("||")) {
            // TRUE is the identity for AND. With a missing and b true, "a && b" is UNKNOWN; with b
            // false it is FALSE however a stands. A condition with || is split there first, so
            // "a || b && c" reads as "a || (b && c)".
            Truth result = Truth.TRUE;
            for (String part : splitLogicalOperator(trimmed, "&&")) {
                Truth value = truth(part.trim(), state);
                if (value == Truth.FALSE) {
                    return Truth.FALSE;
                }
                if (value == Truth.UNKNOWN) {
                    result = Truth.UNKNOWN;
                }
            }
            return result;
        }

        // Handle OR. Kleene disjunction: a definite true decides it; otherwise one unknown
        // keeps it unknown.
        if (trimmed.contains("||")) {
            // FALSE is the identity for OR: with a missing, "a || b" is TRUE when b is true and
            // UNKNOWN when b is false.
            Truth result = Truth.FALSE;
            // String.split takes a regex, so the pipes must be escaped; "&&" needs none.
            for (String part : splitLogicalOperator(trimmed, "\\|\\|")) {
                Truth value = truth(part.trim(), state);
                if (value == Truth.TRUE) {
                    return Truth.TRUE;
                }
                if (value == Truth.UNKNOWN) {
                    result = Truth.UNKNOWN;
                }
            }
            return result;
        }

        // Handle NOT operator (prefix); binds tighter than && and ||
        if (trimmed.startsWith("!")) {
            // Reached only after both splits, so "!a && b" negates just a. UNKNOWN stays UNKNOWN
            // under negation.
            return truth(trimmed.substring(1).trim(), state).negate();
        }
        
        // Handle simple comparison conditions
        Matcher matcher = SIMPLE_CONDITION.matcher(trimmed);
        // The whole trimmed text must match. The alternation lists >= and <= before > and <, so
        // "hp >= 5" is not read as > with the value "= 5".
        if (matcher.matches()) {
            String variable = matcher.group(1);
            String operator = matcher.group(2);
            // Everything after the operator, so "name == big dog" compares against "big dog".
            String valueStr = matcher.group(3).trim();
            // A variable that was never supplied is neither true nor false: the state has
            // not said.
            if (!state.containsKey(variable)) {
                return Truth.UNKNOWN;
            }
            // A key present with a null value is not UNKNOWN; it reaches compareValues, where only
            // "== null" holds.
            return Truth.of(compareValues(state.get(variable), operator, valueStr));
        }

        // Handle simple variable reference (truthy check)
        if (trimmed.matches("\\w+")) {
            if (!state.containsKey(trimmed)) {
                return Truth.UNKNOWN;
            }
            // A present key with a null value counts as false here, not UNKNOWN.
            return Truth.of(toBoolean(state.get(trimmed)));
        }

        // Anything else, such as "(a)" or "a.b == 1", throws instead of returning false.
        throw new IllegalArgumentException("Cannot evaluate condition: " + condition);
    }
    
    /**
     * split drops trailing empty pieces but keeps leading ones; an empty operand, as in "&& a", is
     * blank and so evaluates TRUE.
     */
    private static String[] splitLogicalOperator(String condition, String operator) {
        // Simple split - could be enhanced for nested expressions
        return condition.split(operator);
    }
    
    private static boolean compareValues(Object stateValue, String operator, String expectedStr) {
        String literal = expectedStr.trim();
        boolean quoted = isQuoted(literal);
        // Outer quotes are stripped but remembered, since quoting decides the comparison path
        // below.
        String exp = quoted ? literal.substring(1, literal.length() - 1) : literal;

        if (stateValue == null) {
            // Only an unquoted null literal matches a null value: "x == null" is true, "x ==
            // 'null'" is false. Ordering operators are always false here.
            boolean explicitNullLiteral = !quoted && "null".equalsIgnoreCase(exp);
            return switch (operator) {
                case "==" -> explicitNullLiteral;
                case "!=" -> !explicitNullLiteral;
                default -> false;
            };
        }

        // Number state vs numeric literal. An UNQUOTED literal that isn't a number
        // (e.g. health > fullHP) falls through to string comparison. A QUOTED literal is
        // ALWAYS treated as a string, even if digit-like: `text == "42"` compares the string
        // value rather than coercing the literal to a number.
        if (!quoted && stateValue instanceof Number stateNum) {
            // Float-specific path avoids double promotion precision loss
            if (stateNum instanceof Float f) {
                return compareFloat(f, operator, exp);
            }
            try {
                // parseDouble also accepts forms like "1e3", "NaN" and "Infinity"; against NaN
                // every operator but != is false.
                double expected = Double.parseDouble(exp);
                double actual = stateNum.doubleValue();
                return switch (operator) {
                    case "==" -> actual == expected;
                    case "!=" -> actual != expected;
                    case ">" -> actual > expected;
                    case ">=" -> actual >= expected;
                    case "<" -> actual < expected;
                    case "<=" -> actual <= expected;
                    default -> false;
                };
            } catch (NumberFormatException e) {
                // Not a valid number, compare as strings 
            }
        }
        
        if (!quoted && stateValue instanceof Boolean stateBool) {
            // Any unquoted literal other than a case-insensitive "true" counts as false, so "flag
            // == yes" behaves as "flag == false".
            boolean expected = "true".equalsIgnoreCase(exp);
            return switch (operator) {
                case "==" -> (stateBool == expected);
                case "!=" -> (stateBool != expected);
                default -> false;
            };
        }
        
        // String comparison (default). A quoted literal is by definition a string, so force
        // this path for every non-string state value — otherwise `count == "5"` would
        // silently be compared NUMERICALLY.
        if (quoted && (stateValue instanceof Number || stateValue instanceof Boolean)) {
            // mismatched types (string literal vs number/boolean) — unequal
            return "!=".equals(operator);
        }
        // Enum state values compare against their declared NAME ("HIGH"), never the
        // toString(): an enum overriding toString() to a display label must not change what
        // the condition means.
        String stateStr = stateValue instanceof Enum<?> constant ? constant.name() : stateValue.toString();
        // Equality ignores case, which makes the exact equals redundant: state "High" matches HIGH
        // and 'high'. Ordering operators on text, including a number against a non-numeric
        // literal, are false.
        return switch (operator) {
            case "==" -> stateStr.equals(exp) || stateStr.equalsIgnoreCase(exp);
            case "!=" -> !stateStr.equals(exp) && !stateStr.equalsIgnoreCase(exp);
            default -> false; // > < >= <= not meaningful for strings
        };
    }
    
    // Float-specific path — compares in float precision; a non-numeric literal is false
    private static boolean compareFloat(float actual, String operator, String expectedStr) {
        float expected;
        try {
            // Parsing the literal as float makes a Float 0.1f equal "0.1"; widened to double it
            // would be 0.10000000149011612 and differ.
            expected = Float.parseFloat(expectedStr);
        } catch (NumberFormatException e) {
            // Unlike the double path, a non-numeric literal does not fall back to text: every
            // operator, even !=, is false.
            return false;
        }
        return switch (operator) {
            case "==" -> actual == expected;
            case "!=" -> actual != expected;
            case ">"  -> actual > expected;
            case ">=" -> actual >= expected;
            case "<"  -> actual < expected;
            case "<=" -> actual <= expected;
            default   -> false;
        };
    }

    private static boolean isQuoted(String literal) {
        // Needs at least two characters and the same quote kind at both ends, so a lone " or a
        // mixed 'a" is unquoted.
        return literal.length() >= 2 && (
            (literal.startsWith("\"") && literal.endsWith("\"")) ||
            (literal.startsWith("'") && literal.endsWith("'"))
        );
    }
    
    private static boolean toBoolean(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean b) return b;
        // Any non-zero number is true, including 0.5 and NaN.
        if (value instanceof Number n) return n.doubleValue() != 0;
        // Other values are true only if their text is "true" in any case; "yes" and "1" are false.
        return Boolean.parseBoolean(value.toString());
    }
    
    /**
     * Applies postcondition effects to the state.
     * 
     * <p>Postconditions are comma-separated effects of the form {@code variable = value},
     * where the value can be:
     * <ul>
     *   <li>A literal: {@code hasFood = true}</li>
     *   <li>A sum of numbers or numeric variables: {@code hunger = hunger + 10}</li>
     *   <li>A difference of numbers or numeric variables: {@code hunger = hunger - 10}</li>
     * </ul>
     * 
     * <p>Examples:</p>
     * <pre>
     * ConditionEvaluator.applyEffects("hasFood = true", state);
     * ConditionEvaluator.applyEffects("hunger = hunger - 10", state);
     * </pre>
     * 
     * @param postcondition The postcondition string
     * @param state The state to modify
     */
    public static void applyEffects(String postcondition, Map<String, Object> state) {
        // Null or blank leaves the state unchanged.
        if (postcondition == null || postcondition.isBlank()) {
            return;
        }
        
        // Split by comma for multiple effects
        String[] effects = postcondition.split(",");
        // Commas split effects even inside quotes: "n = 'a,b'" becomes "n = 'a", stored as the
        // text 'a, and "b'", which has no = and is dropped.
        for (String effect : effects) {
            applyEffect(effect.trim(), state);
        }
    }
    
    private static void applyEffect(String effect, Map<String, Object> state) {
        // Find the operator position
        int eqIndex = effect.indexOf('=');
        if (eqIndex == -1) {
            // An effect without = is ignored without error.
            return; // No valid effect found
        }

        String variable = effect.substring(0, eqIndex).trim();
        String valueExpr = effect.substring(eqIndex + 1).trim();

        // Quoted literals are strings, never arithmetic expressions
        if (isQuoted(valueExpr)) {
            // Checked before the arithmetic branches, so "'a+b'" is stored as text.
            state.put(variable, valueExpr.substring(1, valueExpr.length() - 1));
            return;
        }

        // Addition: sum of the numeric terms
        if (valueExpr.contains("+")) {
            // + is tested before -, so "a + b - c" splits only on +, and "b - c" as a single term
            // throws. The result is always a Double: "1 + 2" stores 3.0.
            String[] parts = valueExpr.split("\\+");
            double result = 0;
            for (String part : parts) {
                result += resolveNumericValue(part.trim(), state);
            }
            state.put(variable, result);
        }
        // Subtraction: standalone negative literal (e.g., "-1") is direct assignment
        else if (valueExpr.contains("-") && !valueExpr.startsWith("-")) {
            String[] parts = valueExpr.split("-");
            // The first part is the minuend: "10 - 3 - 2" stores 5.0.
            double result = resolveNumericValue(parts[0].trim(), state);
            for (int i = 1; i < parts.length; i++) {
                result -= resolveNumericValue(parts[i].trim(), state);
            }
            state.put(variable, result);
        }
        // Direct assignment
        else {
            Object value = parseValue(valueExpr, state);
            state.put(variable, value);
        }
    }
    
    private static double resolveNumericValue(String expr, Map<String, Object> state) {
        try {
            // A numeric literal wins over a variable, so a key that parses as a number is never
            // read. A missing or non-numeric variable throws.
            return Double.parseDouble(expr);
        } catch (NumberFormatException e) {
            // Try as variable reference
            Object value = state.get(expr);
            if (value instanceof Number n) {
                return n.doubleValue();
            }
            throw new IllegalArgumentException("Cannot resolve numeric value: " + expr);
        }
    }
    
    private static Object parseValue(String literal, Map<String, Object> state) {
        String valueStr = literal.trim();
        
        // Stores the key with a null value rather than removing it; conditions then see it as
        // present, so "x == null" is true.
        if ("null".equalsIgnoreCase(valueStr)) return null;
        if ("true".equalsIgnoreCase(valueStr)) return true;
        if ("false".equalsIgnoreCase(valueStr)) return false;
        
        try {
            // A dot selects Double, otherwise Integer: "10" gives 10, "1.5" gives 1.5. Text that
            // fails either parse, such as "3000000000" or "1e3", is stored as a String.
            if (valueStr.contains(".")) {
                return Double.parseDouble(valueStr);
            }
            return Integer.parseInt(valueStr);
        } catch (NumberFormatException e) {
            return valueStr; // Return as string
        }
    }
}
