/*
 * Holds a fixed table of attribute ids for one styleable; other code reads attribute values by
 * position in this array.
 */
package app.attrs;

public final class StyleableIds
{
    // Attribute ids of a styleable, in resource order
    public final static int[] attrIds =
    {
            16843071,
            16843072,
            2130968696,
            2130968697,
            2130968698,
            2130968700,
            2130968701,
            2130968702,
            2130968792,
            2130968793,
            2130968795,
            2130968796,
            2130968798,
    };
}
