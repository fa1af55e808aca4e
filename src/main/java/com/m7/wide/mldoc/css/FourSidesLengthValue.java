package com.m7.wide.mldoc.css;

/**
 * This class represents CSS &lt;margin&gt; or &lt;border-width&gt; data.
 */
public class
FourSidesLengthValue
extends FourSidesValue
{
    /**
     * Every side is expected to be a LengthValue. The typed getters cast and throw if another
     * value type was stored through the generic setters.
     */
    public FourSidesLengthValue() {}

    /** getTopLength
     * @return LengthValue
     */
    public LengthValue
    getTopLength()
    {
        return (LengthValue) getTopValue();
    }

    /**
     * setTopLength
     * @param top LengthValue
     */
    public void
    setTopLength(LengthValue top)
    {
        setTopValue(top);
    }

    /**
     * getRightLength
     * @return LengthValue
     */
    public LengthValue
    getRightLength()
    {
        return (LengthValue) getRightValue();
    }

    /**
     * setRightLength
     * @param right LengthValue
     */
    public void
    setRightLength(LengthValue right)
    {
        setRightValue(right);
    }

    /**
     * getBottomLength
     * @return LengthValue
     */
    public LengthValue
    getBottomLength()
    {
        return (LengthValue) getBottomValue();
    }

    /**
     * setBottomLength
     * @param bottom LengthValue
     */
    public void
    setBottomLength(LengthValue bottom)
    {
        setBottomValue(bottom);
    }

    /**
     * getLeftLength
     * @return LengthValue
     */
    public LengthValue
    getLeftLength()
    {
        return (LengthValue) getLeftValue();
    }

    /**
     * setLeftLength
     * @param left LengthValue
     */
    public void
    setLeftLength(LengthValue left)
    {
        setLeftValue(left);
    }

    protected CssProperty
    getParserSideProperty(CssProperty property)
    {
        // Each item is parsed as border-top-width for border-width. Any other property is parsed
        // as margin-top.
        if (property == CssProperty.BORDER_WIDTH) {
            return CssProperty.BORDER_TOP_WIDTH;
        } else {
            return CssProperty.MARGIN_TOP;
        }
    }
}
