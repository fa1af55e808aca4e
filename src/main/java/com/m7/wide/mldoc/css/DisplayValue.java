/*
 * Parses a CSS "display" keyword into a small byte code and answers layout questions from that
 * code. parseCss is a factory: it matches the keyword without regard to case, stores the matching
 * constant in a new instance, and returns null for anything it does not recognize. The is-methods
 * only compare mType against the constants. isBlock also relies on the table constants forming the
 * contiguous range FIRST_TABLE_TYPE to LAST_TABLE_TYPE.
 */
package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSValue;

/** Specifies how the DocumentElement is layed out in the composition area.
*/
public class DisplayValue extends GenericValue
{
    public boolean isInline ()
    {
        return mType == INLINE_TYPE;
    }

    public boolean isBlock ()
    {
        // Block means "block" or any code from TABLE_TYPE (4) through INLINE_TABLE_TYPE (13). For
        // example, "table-cell" (11) and "inline-table" (13) both count as block, but "list-item"
        // (3) and "none" (17) do not.
        return (mType == BLOCK_TYPE  ||
            (mType >= FIRST_TABLE_TYPE  &&  mType <= LAST_TABLE_TYPE));
    }

    public boolean isListItem ()
    {
        return mType == LIST_ITEM_TYPE;
    }

    public boolean isTable ()
    {
        // Both the block-level and inline table keywords count as a table here. The row, cell and
        // group types do not.
        return (mType == TABLE_TYPE  ||  mType == INLINE_TABLE_TYPE);
    }

    public boolean isTableCell ()
    {
        return mType == TABLE_CELL_TYPE;
    }

    public boolean isTableRow ()
    {
        return mType == TABLE_ROW_TYPE;
    }

    public boolean isNone ()
    {
        return mType == NONE_TYPE;
    }

    public CssPropertyValue parseCss (CSSValue parserValue, CssProperty property)
    {
        // This is null when the parser value gives no string, and then no DisplayValue is
        // produced.
        String specifiedValue = CssParseUtil.getPrimitiveStringValue(parserValue);
        if (specifiedValue == null)
            return null;

        byte type;

        // Each test is an exact match that ignores case, so their order does not matter. For
        // example, "Table-Row" gives TABLE_ROW_TYPE (8).
        if (specifiedValue.equalsIgnoreCase(INLINE))
            type = INLINE_TYPE;
        else if (specifiedValue.equalsIgnoreCase(BLOCK))
            type = BLOCK_TYPE;
        else if (specifiedValue.equalsIgnoreCase(LIST_ITEM))
            type = LIST_ITEM_TYPE;
        else if (specifiedValue.equalsIgnoreCase(TABLE))
            type = TABLE_TYPE;
        else if (specifiedValue.equalsIgnoreCase(TABLE_ROW_GROUP))
            type = TABLE_ROW_GROUP_TYPE;
        else if (specifiedValue.equalsIgnoreCase(TABLE_HEADER_GROUP))
            type = TABLE_HEADER_GROUP_TYPE;
        else if (specifiedValue.equalsIgnoreCase(TABLE_ROW))
            type = TABLE_ROW_TYPE;
        else if (specifiedValue.equalsIgnoreCase(TABLE_FOOTER_GROUP))
            type = TABLE_FOOTER_GROUP_TYPE;
        else if (specifiedValue.equalsIgnoreCase(TABLE_COLUMN_GROUP))
            type = TABLE_COLUMN_GROUP_TYPE;
        else if (specifiedValue.equalsIgnoreCase(TABLE_COLUMN))
            type = TABLE_COLUMN_TYPE;
        else if (specifiedValue.equalsIgnoreCase(TABLE_CELL))
            type = TABLE_CELL_TYPE;
        else if (specifiedValue.equalsIgnoreCase(TABLE_CAPTION))
            type = TABLE_CAPTION_TYPE;
        else if (specifiedValue.equalsIgnoreCase(INLINE_TABLE))
            type = INLINE_TABLE_TYPE;
        else if (specifiedValue.equalsIgnoreCase(NONE))
            type = NONE_TYPE;
        else
            return null;

        // The result is a new object and this one is left unchanged.
        DisplayValue display = new DisplayValue();
        display.mType = type;
        return display;
    }


    private static final String INLINE = "inline";

    private static final String BLOCK = "block";

    private static final String LIST_ITEM = "list-item";

    private static final String TABLE = "table";

    private static final String TABLE_ROW_GROUP = "table-row-group";

    private static final String TABLE_HEADER_GROUP = "table-header-group";

    private static final String TABLE_FOOTER_GROUP = "table-footer-group";

    private static final String TABLE_ROW = "table-row";

    private static final String TABLE_COLUMN_GROUP = "table-column-group";

    private static final String TABLE_COLUMN = "table-column";

    private static final String TABLE_CELL = "table-cell";

    private static final String TABLE_CAPTION = "table-caption";

    private static final String INLINE_TABLE = "inline-table";

    private static final String NONE = "none";


    /**
     * This stays 0 in an instance not built by parseCss. With 0, every is-method returns false.
     */
    private byte mType;

    private static final byte INLINE_TYPE = 1;

    private static final byte BLOCK_TYPE = 2;

    private static final byte LIST_ITEM_TYPE = 3;

    private static final byte TABLE_TYPE = 4;

    private static final byte TABLE_ROW_GROUP_TYPE = 5;

    private static final byte TABLE_HEADER_GROUP_TYPE = 6;

    private static final byte TABLE_FOOTER_GROUP_TYPE = 7;

    private static final byte TABLE_ROW_TYPE = 8;

    private static final byte TABLE_COLUMN_GROUP_TYPE = 9;

    private static final byte TABLE_COLUMN_TYPE = 10;

    private static final byte TABLE_CELL_TYPE = 11;

    private static final byte TABLE_CAPTION_TYPE = 12;

    private static final byte INLINE_TABLE_TYPE = 13;

    /**
     * Every table constant must stay between these two bounds, or isBlock stops treating it as
     * block.
     */
    private static final int FIRST_TABLE_TYPE = TABLE_TYPE;

    private static final int LAST_TABLE_TYPE = INLINE_TABLE_TYPE;

    /**
     * This is kept outside 4..13 so that "none" is never reported as block.
     */
    private static final byte NONE_TYPE = 17;
}
