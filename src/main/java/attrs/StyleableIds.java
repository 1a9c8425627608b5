/*
 * Groups five public static int arrays under one class, each listed in a fixed order.
 */
package attrs;

public final class StyleableIds {
    /**
     * This array and dividerAttrs both begin with the same value, 16843173.
     */
    public static final int[] toolbarAttrs = {
            16843173, 16843551, 2130968618
    };
    public static final int[] textAppearanceAttrs = {
            2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130968945
    };
    public static final int[] spinnerAttrs = {
            16844082, 16844083, 16844095, 16844143, 16844144, 2130968937, 2130968946, 2130968947,
            2130968948, 2130969458
    };
    /**
     * The largest group here, twelve values, all in one contiguous ascending list.
     */
    public static final int[] viewAttrs = {
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
            16844048, 16844049, 16844050, 16844051
    };
    public static final int[] dividerAttrs = {
            16843173, 16844052
    };
}
