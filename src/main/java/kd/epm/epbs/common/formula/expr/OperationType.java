package kd.epm.epbs.common.formula.expr;

/**
 * The operators of a formula, as type numbers, with their text and priority. Priorities follow
 * Excel: sign, then percent, power, multiplication and division, addition and subtraction, text
 * joining, and comparisons last.
 */
public final class OperationType {
    /** Unary minus, -x. */
    public static final int NEGATIVE = 1;
    /** Unary plus, +x. */
    public static final int POSITIVE = 2;
    /** Percent, x% (written after its operand). */
    public static final int PERCENT = 3;
    public static final int POWER = 4;
    public static final int MULTIPLY = 5;
    public static final int DIVIDE = 6;
    public static final int ADD = 7;
    public static final int SUBTRACT = 8;
    public static final int CONCAT = 9;
    public static final int EQUAL = 10;
    public static final int LESS = 11;
    public static final int GREATER = 12;
    public static final int LESS_EQUAL = 13;
    public static final int GREATER_EQUAL = 14;
    public static final int NOT_EQUAL = 15;

    /** Text of each type, indexed by type number. */
    private static final String[] TEXTS = {null, "-", "+", "%", "^", "*", "/", "+", "-", "&", "=", "<", ">", "<=", ">=", "<>"};
    /** Priority of each type, indexed by type number; higher binds tighter. */
    private static final int[] PRIORITIES = {0, 7, 7, 6, 5, 4, 4, 3, 3, 2, 1, 1, 1, 1, 1, 1};

    private OperationType() {
    }

    public static String getOperation(int type) {
        return TEXTS[type];
    }

    public static int getPriority(int type) {
        return PRIORITIES[type];
    }

    /**
     * Above 0 when type1 binds tighter than type2, 0 when they bind alike, below 0 otherwise.
     */
    public static int comparePRI(int type1, int type2) {
        return Integer.compare(PRIORITIES[type1], PRIORITIES[type2]);
    }

    /**
     * The binary operator whose text starts formula at pos (the longest one), or 0 when none does.
     */
    public static int binaryAt(String formula, int pos) {
        int found = 0;
        // Starting at POWER skips the unary types, so "-" maps to SUBTRACT and "%" is never
        // binary. NOT_EQUAL must stay the last type.
        for (int type = POWER; type <= NOT_EQUAL; type++) {
            // Longest wins: at "<=" both LESS and LESS_EQUAL match, and LESS_EQUAL (13) is kept.
            if (formula.startsWith(TEXTS[type], pos) && (found == 0 || TEXTS[type].length() > TEXTS[found].length())) {
                found = type;
            }
        }
        return found;
    }
}
