/*
 * Declares a single public static int array, kept with the exact values and order listed.
 */
package app.config;

public final class ViewStyleables {
    public static final int [] viewStyleableAttrs = {
            16842948, 16842987, 16842993, 2130968911, 2130968912, 2130968913, 2130968914,
            2130968915, 2130969031, 2130969260, 2130969298, 2130969304
    };
}
