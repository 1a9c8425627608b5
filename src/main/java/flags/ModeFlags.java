/*
 * Shifts search modes down by one, so a mode of 0 would yield -1.
 */
package flags;

/**
 * Search modes are numbered from 1; ordinal gives the index a switch uses.
 */
public final class ModeFlags {

    /** Search mode 1 gives 0, 2 gives 1. */
    public static int ordinal(int searchMode) {
        return searchMode - 1;
    }
}
