package com.m7.wide.mldoc.css;

import com.m7.wide.mldoc.MetaDataUtil;
import com.m7.wide.mldoc.css.internal.BackgroundValue;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

/** <p>This class defines CSS-style attributes of a document element (e.g.: element,
  * container, image, entity, etc.) by aggregating individual CSS attributes.
  * The purpose is to unify the handling of style attributes throughout the
  * document and UI.</p>
  *
  * <p>For added safety, this class allows the style to be flagged read-only,
  * after which the style is legal to hold in the shared area and useful for
  * caching rendering information.</p>
  */
public class CssStyle implements Cloneable
{
    /** Creates an empty instance. */
    public CssStyle ()
    {}

    /** Initializes the instance from a CSSStyleDeclaration, *without* resolving
      * path names. */
    public CssStyle (CSSStyleDeclaration declaration)
    {
        this(declaration, null);
    }

    /** Initializes the instance from a CSSStyleDeclaration; file-name-related
      * properties are resolved into absolute path names (using the path
      * defined by <i>baseUrl</i>).
      */
    public CssStyle (CSSStyleDeclaration declaration, URL baseUrl)
    {
        this();
        setDeclaration(declaration, baseUrl);
    }

    /** Sets the attributes by parsing a CSSStyleDeclaration, resolving path
      * names against <i>baseUrl</i> if it is not null. */
    public void setDeclaration (CSSStyleDeclaration declaration, URL baseUrl)
    {
        // The caller must pass a fresh instance: this method only adds entries and never clears
        // earlier ones.
        assert mProperties.isEmpty();  // if not, we should remove leftovers

        // Each declared property is parsed on its own. A later declaration of the same property
        // replaces the earlier one through setPropertyValue.
        int count = declaration.getLength();
        for (int i = 0; i < count; i++)
        {
            String propertyName = declaration.item(i);
            CSSValue parserValue = declaration.getPropertyCSSValue(propertyName);

            CssPropertyValue value = null;
            CssProperty property = CssProperty.getProperty(propertyName);
            boolean forEditing = isForEditing();
            // Unknown property names are dropped, unless this style is used for editing. In that
            // case a dummy property keeps the name so it can round-trip.
            if (property == null)
            {
                // create a dummy CssProperty instance if calling this method
                // to parse style info for editing
                if (forEditing)
                    property = new CssProperty(propertyName, false);
                else
                    continue;
            }
            else
            {
                value = property.parseCss(parserValue);
            }

            // Value is null when parsing failed or when the property is a dummy. Editing mode then
            // keeps the raw CSS text so nothing the user wrote is lost.
            if (value == null  &&  forEditing)
            {
                // create a dummy CssPropertyValue if calling this method
                // to parse style info for editing
                value = new GenericValue(parserValue.getCssText());
            }
            if (value != null)
            {
                // Path names in some CSS properties must be resolved from
                // relative to absolute.
                if (baseUrl != null)
                    fixUriProperty(property, value, baseUrl);
                // Goes through setPropertyValue, so this throws on a read-only style and shorthand
                // values may be split into their parts.
                setPropertyValue(property, value);
            }
        }
    }

    /**
     * Only background-image and the background shorthand carry a URI here. The image value is
     * changed in place. If the URI is absent or cannot be resolved, it is left as written.
     */
    private void fixUriProperty (CssProperty property,
        CssPropertyValue value, URL baseUrl)
    {
        BackgroundImageValue bgImage = null;

        if (property == CssProperty.BACKGROUND_IMAGE  &&  value instanceof BackgroundImageValue)
        {
            bgImage = (BackgroundImageValue) value;
        }
        else if (property == CssProperty.BACKGROUND  &&  value instanceof BackgroundValue)
        {
            bgImage = ((BackgroundValue) value).getBackgroundImage();
        }

        if (bgImage != null)
        {
            String uri = bgImage.getUri();
            if (uri == null)
                return;
            URL imageUrl = MetaDataUtil.resolveRsrcUri(baseUrl, uri);
            if (imageUrl != null)
            {
                bgImage.setUri(imageUrl.toString());
            }
        }
    }

    /**
     * Returns null when the property is not set on this style; nothing is inherited here.
     */
    public CssPropertyValue getPropertyValue (CssProperty property)
    {
        return (CssPropertyValue) mProperties.get(property);
    }

    public ColorValue getColor ()
    {
        return (ColorValue) getPropertyValue(CssProperty.COLOR);
    }

    public ColorValue getBackgroundColor ()
    {
        return (ColorValue) getPropertyValue(CssProperty.BACKGROUND_COLOR);
    }

    public BackgroundImageValue getBackgroundImage ()
    {
        return (BackgroundImageValue) getPropertyValue(
            CssProperty.BACKGROUND_IMAGE);
    }

    public BackgroundRepeatValue getBackgroundRepeat ()
    {
        return (BackgroundRepeatValue) getPropertyValue(
            CssProperty.BACKGROUND_REPEAT);
    }

    public FontWeightValue getFontWeight ()
    {
        return (FontWeightValue) getPropertyValue(CssProperty.FONT_WEIGHT);
    }

    public FontStyleValue getFontStyle ()
    {
        return (FontStyleValue) getPropertyValue(CssProperty.FONT_STYLE);
    }

    public FontSizeValue getFontSize ()
    {
        return (FontSizeValue) getPropertyValue(CssProperty.FONT_SIZE);
    }

    public FontFamilyValue getFontFamily ()
    {
        return (FontFamilyValue) getPropertyValue(CssProperty.FONT_FAMILY);
    }

    public TextDecorationValue getTextDecoration ()
    {
        return (TextDecorationValue) getPropertyValue(
            CssProperty.TEXT_DECORATION);
    }

    public PositionValue getPosition ()
    {
        return (PositionValue) getPropertyValue(CssProperty.POSITION);
    }

    public DisplayValue getDisplay ()
    {
        return (DisplayValue) getPropertyValue(CssProperty.DISPLAY);
    }

    /**
     * A style with no display property counts as inline, so only an explicit non-inline display
     * returns false.
     */
    public boolean isInlineDisplay ()
    {
        DisplayValue display = getDisplay();
        if (display != null  && !display.isInline())
            return false;
        return true;
    }

    public WhiteSpaceValue getWhiteSpace ()
    {
        return (WhiteSpaceValue) getPropertyValue(CssProperty.WHITE_SPACE);
    }

    public TableLayoutValue getTableLayout ()
    {
        return (TableLayoutValue) getPropertyValue(CssProperty.TABLE_LAYOUT);
    }

    public FourSidesLengthValue getMargin ()
    {
        return getFourSidesLengthProperty(CssProperty.MARGIN);
    }

    public FourSidesLengthValue getPadding ()
    {
        return getFourSidesLengthProperty(CssProperty.PADDING);
    }

    public FourSidesLengthValue getBorderWidth ()
    {
        return getFourSidesLengthProperty(CssProperty.BORDER_WIDTH);
    }

    public BorderColorValue getBorderColor ()
    {
        return (BorderColorValue) getPropertyValue(CssProperty.BORDER_COLOR);
    }

    public BorderStyleValue getBorderStyle ()
    {
        return (BorderStyleValue) getPropertyValue(CssProperty.BORDER_STYLE);
    }

    /**
     * Em spacings are converted to a computed length on first access, using this style's font
     * size. This changes the stored value object.
     */
    public BorderSpacingValue getBorderSpacing ()
    {
        BorderSpacingValue bs = (BorderSpacingValue) getPropertyValue(
            CssProperty.BORDER_SPACING);
        if (bs != null)
        {
            checkEm(bs.mHSpacing);
            checkEm(bs.mVSpacing);
        }
        return bs;
    }

    public LengthValue getWidth ()
    {
        return getLengthProperty(CssProperty.WIDTH);
    }

    public LengthValue getHeight ()
    {
        return getLengthProperty(CssProperty.HEIGHT);
    }

    public TextAlignValue getTextAlign ()
    {
        return (TextAlignValue) getPropertyValue(CssProperty.TEXT_ALIGN);
    }

    /**
     * Same lazy em conversion as getBorderSpacing, for a single length.
     */
    private LengthValue getLengthProperty (CssProperty property)
    {
        LengthValue lv = (LengthValue) getPropertyValue(property);
        if (lv != null)
        {
            checkEm(lv);
        }
        return lv;
    }

    private FourSidesLengthValue getFourSidesLengthProperty (CssProperty property)
    {
        FourSidesLengthValue v = (FourSidesLengthValue) getPropertyValue(property);
        if (v != null)
        {
            checkEm(v.getTopLength());
            checkEm(v.getRightLength());
            checkEm(v.getBottomLength());
            checkEm(v.getLeftLength());
        }
        return v;
    }

    public boolean hasProperties ()
    {
        return !(mProperties.isEmpty());
    }

    public Iterator getAllProperties ()
    {
        return mProperties.keySet().iterator();
    }

    /**
     * A null value removes the property. Outside editing mode the composite setter may take the
     * value and store its component properties instead, as FontSetter does for "font". In editing
     * mode the value is stored as given.
     */
    public void setPropertyValue (CssProperty property, CssPropertyValue value)
    {
        if ((mFlags & READ_ONLY_FLAG) != 0)
        {
            failReadOnly();
        }

        // If the composite Css property setter knows how to handle this,
        // it will do so and return 'true'.
        if (isForEditing()
            || !CompositePropertySetter.setCompositeProperty(property, value, this))
        {
            if (value == null)
                mProperties.remove(property);
            else
                mProperties.put(property, value);
        }
    }

    /**
     * Copies the entries of the given style into this one, replacing entries for the same
     * properties. Entries this style has and the source lacks are kept.
     */
    public void setAllProperties (CssStyle style)
    {
        if ((mFlags & READ_ONLY_FLAG) != 0)
        {
            failReadOnly();
        }

        assert style != this;
        style.copyProperties(this);
    }

    /** Returns the style resulting from inheritance with
      * <code>parentStyle</code>.  If <code>parentStyle</code> is null or itself,
      * assertion error is generated.  If this style is read only and there is
      * anything to inherit, returns <b>a different</b> <code>CssStyle</code>
      * object; otherwise inherits into and returns <b>the same</b> object.
      */
    public CssStyle inherit (CssStyle parentStyle)
    {
        // When both styles are inline, every parent property is passed down, not only the
        // inheritable ones. The style is copied on write: a read-only style is cloned at most
        // once, on the first actual change.
        assert parentStyle != null;
        assert parentStyle != this;

        CssStyle result = this;
        boolean isReadOnly = isReadOnly();
        boolean inheritAll = (isInlineDisplay() && parentStyle.isInlineDisplay());

        Iterator iter = parentStyle.mProperties.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            CssProperty parentProperty = (CssProperty) entry.getKey();
            if (inheritAll  || parentProperty.isInherited())
            {
                CssPropertyValue parentValue = (CssPropertyValue) entry.getValue();
                if (parentValue == null)
                    continue;

                CssPropertyValue thisValue = getPropertyValue(parentProperty);
                CssPropertyValue newValue;
                if (thisValue == null)
                {
                    // inherit parent value
                    newValue = parentValue;
                }
                else
                {
                    // The value's own inherit may merge with the parent. Getting the same object
                    // back means there is nothing to change.
                    newValue = thisValue.inherit(parentValue);
                    if (newValue == thisValue)
                        continue;
                }

                if (isReadOnly)
                {
                    // we need a different object
                    result = (CssStyle) clone();
                    // From here on, result is the writable clone, so later properties are set on
                    // it without cloning again.
                    isReadOnly = false;
                }
                result.setPropertyValue(parentProperty, newValue);
            }
        }
        return result;
    }

    /**
     * The computed length is cached in the LengthValue itself, so each value is converted only
     * once. With no usable font size, 12 is assumed: 2em becomes 24 points, then is converted to
     * pixels. The cache is why copyProperties gives em values their own copy.
     */
    private void checkEm (LengthValue length)
    {
        if (length == null  ||  length.mComputedValue != LengthValue.INVALID_VALUE)
            // already converted
            return;

        if (length.getUnit() == LengthUnit.EM)
        {
            int fontSize = FontSizeValue.INVALID_VALUE;
            FontSizeValue fs = getFontSize();
            if (fs != null)
                fontSize = fs.getComputedFontSize();
            if (fontSize == FontSizeValue.INVALID_VALUE)
                fontSize = 12;

            // first in point, then convert to pixel
            float l = length.getSpecifiedLength() * fontSize;

            length.setComputedLength(LengthUnit.convert(l,
                LengthUnit.POINT, LengthUnit.PIXEL));
        }
    }

    /** Returns true if this <code>CssStyle</code> is read only.  When a style
      * object is read only, you cannot change it using the <code>set&lt;&gt;()</code>
      * routines.  Trying to do so will result in an <code>IllegalStateException</code>.
      * This can prevent illegal style change to shared styles.
      */
    public boolean isReadOnly ()
    {
        return (mFlags & READ_ONLY_FLAG) != 0;
    }

    /** Makes this CssStyle read only and thus safe to share with other objects.
      */
    public void setReadOnly ()
    {
        mFlags |= READ_ONLY_FLAG;
    }

    /** Returns true if this instance will accept CSS properties other than those
      * recognized by the Java CSS engine, for the purpose of editing.
      */
    private boolean isForEditing ()
    {
        return (mFlags & FOR_EDITING_FLAG) != 0;
    }

    /** Sets this instance to accept CSS properties other than those
      * recognized by the Java CSS engine, for the purpose of editing.
      */
    public void setForEditing ()
    {
        mFlags |= FOR_EDITING_FLAG;
    }

    /**
     * Produces text like "{color: ...; display: ...}". Properties whose value or text is null are
     * skipped.
     */
    public String toString ()
    {
        StringBuffer buffer = new StringBuffer("{");

        Iterator iter = getAllProperties();
        while (iter.hasNext())
        {
            CssProperty prop = (CssProperty) iter.next();
            CssPropertyValue propVal = getPropertyValue(prop);
            if (propVal == null)
                continue;

            String propValStr = propVal.toString();
            if (propValStr == null)
                continue;

            buffer.append(prop);
            buffer.append(": ").append(propValStr);

            if (iter.hasNext())
                buffer.append("; ");
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * The clone is always writable, even when this style is read-only. It keeps the editing flag.
     * It gets its own map, shares values that do not use em, and holds its own copies of em
     * lengths.
     */
    public Object clone ()
    {
        try
        {
            CssStyle s = (CssStyle) super.clone();
            s.mFlags &= ~READ_ONLY_FLAG;
            // super.clone copies the field reference, so without a new map both styles would
            // change together.
            s.mProperties = new HashMap();

            copyProperties(s);
            return s;
        }
        catch (CloneNotSupportedException ex)
        {
            // will not happen
            return null;
        }
    }

    /**
     * Writes into destStyle's map directly, so the read-only check and the composite splitting of
     * setPropertyValue are skipped. A composite property may still handle the entry itself when
     * overrideCompositeProperty returns true.
     */
    private void copyProperties (CssStyle destStyle)
    {
        Map destMap = destStyle.mProperties;

        Iterator iter = mProperties.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();

            // We must do a deep clone if this value is using "em" units - see
            // checkEm(). Otherwise we just share.
            CssPropertyValue value = (CssPropertyValue) entry.getValue();
            if (value != null)
            {
                CssPropertyValue valueClone = checkEmClone(value);
                if (valueClone != null)
                    value = valueClone;
            }

            CssProperty property = (CssProperty) entry.getKey();
            if (!CompositePropertySetter.overrideCompositeProperty(
                property, value, destStyle))
            {
                destMap.put(property, value);
            }
        }
    }

    /** Returns null if the input "value" doesn't involve "em" unit.  Otherwise
      * returns a clone.
      */
    private static CssPropertyValue checkEmClone (CssPropertyValue value)
    {
        // For four-sided values, the container is cloned and then only the em sides are replaced
        // with copies. Sides in other units stay shared.
        if (value instanceof LengthValue)
        {
            LengthValue lv = (LengthValue) value;
            if (lv.getUnit() == LengthUnit.EM)
            {
                return (LengthValue) lv.clone();
            }
        }
        else if (value instanceof FourSidesLengthValue)
        {
            FourSidesLengthValue iv = (FourSidesLengthValue) value;
            LengthValue top = iv.getTopLength();
            LengthValue right = iv.getRightLength();
            LengthValue bottom = iv.getBottomLength();
            LengthValue left = iv.getLeftLength();

            boolean cloneTop = top != null  &&  top.getUnit() == LengthUnit.EM;
            boolean cloneRight = right != null  &&  right.getUnit() == LengthUnit.EM;
            boolean cloneBottom = bottom != null  &&  bottom.getUnit() == LengthUnit.EM;
            boolean cloneLeft = left != null  &&  left.getUnit() == LengthUnit.EM;

            if (cloneTop  ||  cloneRight  ||  cloneBottom  ||  cloneLeft)
            {
                iv = (FourSidesLengthValue) iv.clone();
                if (cloneTop)
                    iv.setTopLength((LengthValue) top.clone());
                if (cloneRight)
                    iv.setRightLength((LengthValue) right.clone());
                if (cloneBottom)
                    iv.setBottomLength((LengthValue) bottom.clone());
                if (cloneLeft)
                    iv.setLeftLength((LengthValue) left.clone());
                return iv;
            }
        }

        return null;
    }


    private void failReadOnly()
    {
        throw new IllegalStateException("This CssStyle object is readonly.");
    }


    /**
     * Maps CssProperty keys to CssPropertyValue values. Entries are removed rather than stored
     * with a null value.
     */
    private Map mProperties = new HashMap();

    /**
     * Bit set of READ_ONLY_FLAG and FOR_EDITING_FLAG. The read-only bit is never cleared on an
     * instance; only clones drop it.
     */
    private byte mFlags;

    private static final byte READ_ONLY_FLAG = 1;

    private static final byte FOR_EDITING_FLAG = 1 << 1;
}
