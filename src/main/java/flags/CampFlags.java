/*
 * Converts constants numbered from 1 into indices or into the text the server uses, through small
 * lookup tables. Values outside a table fall back to their decimal digits instead of throwing.
 * nameOf searches the LogLevel constants by their text code.
 */
package flags;

import app.logging.LogLevels;

/**
 * Helpers for values kept as numbered constants, numbered from 1: a mode, search mode or account
 * type maps to its index (the number minus one), and data type 1 is "E" (employee), 2 is "C"
 * (group).
 */
public final class CampFlags {

    /**
     * Array order is the mapping: entry i belongs to value i + 1.
     */
    private static final String[] DATA_TYPES = {"E", "C"};
    private static final String[] INC_CHILD_UNIT = {"Y", "N"};

    /**
     * Name of the LogLevel whose code is the given number: 0 gives "Fatal", 3 gives "Low". Any
     * other number is returned as its digits, which matches no LogLevel constant.
     */
    public static String nameOf(int level) {
        // LogLevel codes are compared as text, so the number is turned into its digits first.
        String code = String.valueOf(level);
        for (LogLevels.LogLevel value : LogLevels.LogLevel.values()) {
            if (value.code.equals(code)) {
                return value.name();
            }
        }
        return code;
    }

    /** The index of a value numbered from 1: 1 gives 0, 13 gives 12. */
    public static int indexOf(int value) {
        // Value 0 gives -1, which no array accepts as an index.
        return value - 1;
    }

    /** The mode's index: mode 1 gives 0. */
    public static int getModeType(int mode) {
        return indexOf(mode);
    }

    /** The search mode's index: search mode 1 gives 0. */
    public static int resolveType(int searchMode) {
        return indexOf(searchMode);
    }

    /** True when value is the given constant. */
    public static boolean hasFlag(int value, int flag) {
        // Plain equality, not a bit test: hasFlag(3, 1) is false.
        return value == flag;
    }

    /** True when value is the given constant. */
    public static boolean matches(int value, int expected) {
        return value == expected;
    }

    /** IncChildUnit as the server takes it: 1 gives "Y" (child units included), 2 gives "N". */
    public static String toValue(int incChildUnit) {
        return nameAt(INC_CHILD_UNIT, incChildUnit);
    }

    /** The DataType text of data type 1 ("E") or 2 ("C"). */
    public static String dataTypeName(int dataType) {
        return nameAt(DATA_TYPES, dataType);
    }

    /**
     * Same result as dataTypeName.
     */
    public static String toDataType(int dataType) {
        return dataTypeName(dataType);
    }

    // Values outside the list give their digits, which match no name.
    private static String nameAt(String[] names, int value) {
        // nameAt(DATA_TYPES, 3) gives "3", and 0 gives "0".
        return value >= 1 && value <= names.length ? names[value - 1] : String.valueOf(value);
    }
}
