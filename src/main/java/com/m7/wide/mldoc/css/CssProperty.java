/*
 * Defines a fixed registry of CSS property descriptors. Each descriptor carries its lowercase
 * name, an inheritance flag and a prototype value object that parses values for that property.
 * Lookup by name goes through a map built lazily over the static array of all descriptors. Parsing
 * and blank-value creation both go through getProtoValue, which on first use assigns prototypes to
 * every descriptor at once: first a generic prototype for all, then specific value types for the
 * properties this code understands. Several descriptors share one prototype instance, which
 * newValueInstance clones rather than hands out.
 */
package com.m7.wide.mldoc.css;

import com.m7.wide.mldoc.css.internal.BackgroundValue;
import com.m7.wide.mldoc.css.internal.BorderStyleSideValue;
import com.m7.wide.mldoc.css.internal.BorderValue;
import com.m7.wide.mldoc.css.internal.BorderWidthSideValue;
import com.m7.wide.mldoc.css.internal.FontValue;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.css.CSSValue;

public class CssProperty {

	// ******************************************************************
	// * Constructors
	// ******************************************************************

	CssProperty(String name, boolean isInherited)
	{
		// Instances come only from the constants below. The name must be lowercase for getProperty
		// to find it, because lookups lowercase the query but map keys are stored exactly as given
		// here.
		mName = name;
		mIsInherited = isInherited;
	}
	
	// ******************************************************************
	// * Public Methods
	// ******************************************************************

	public String getName()
	{
		return mName;
	}

	/**
	 * Returns the flag fixed at construction, for example true for COLOR and FONT_SIZE and false
	 * for MARGIN and WIDTH.
	 */
	public boolean isInherited()
	{
		return mIsInherited;
	}

	/**
	 * Case-insensitive lookup: the query is lowercased before the map is read, so "Font-Size"
	 * finds FONT_SIZE. An unknown name yields null, and a null name throws NullPointerException
	 * from toLowerCase.
	 */
	public static CssProperty getProperty(String propertyName)
	{
		// The map is built on the first lookup from mAllProperties, so a descriptor missing from
		// that array can never be found here even if it has a constant.
		if (mPropertyMap == null) {
			int count = mAllProperties.length;
			mPropertyMap = new HashMap(count);
			for (int i=0; i<count; i++) {
				CssProperty property = mAllProperties[i];
				// Keyed by the exact constructor name; if two descriptors shared a name, the one
				// later in the array would replace the earlier.
				mPropertyMap.put(property.getName(), property);
			}
		}
		
		return (CssProperty) mPropertyMap.get(propertyName.toLowerCase());		
	}

	/**
	 * Hands out the shared array itself, so entries written by a caller would be seen by
	 * initProtoValues and by a map not yet built.
	 */
	public static CssProperty[] getAllProperties()
	{
		return mAllProperties;
	}
	
	// ******************************************************************
	// * Private Methods
	// ******************************************************************

	// Initialize mProtoValue for all properties
	private static void initProtoValues()
	{
		// The first pass gives every descriptor the same GenericValue so none is left with a null
		// prototype. The specific assignments below overwrite it, and properties not named below,
		// such as AZIMUTH or Z_INDEX, keep the generic one.
		CssPropertyValue value = new GenericValue(); // As generic as it gets...

		// Prototypes are assigned with setProtoValue, never read through getProtoValue, so the
		// lazy check cannot re-enter this method partway through.
		CssProperty[] allProperties = getAllProperties();
      int count = allProperties.length;
      
      for (int i=0; i<count; i++) {
        CssProperty property = allProperties[i];
        property.setProtoValue(value);
      }
      
		// Color values
		ColorValue cv = new ColorValue();
		// One ColorValue instance serves all six color properties. Because the prototype is
		// shared, it is cloned in newValueInstance instead of being handed out.
		COLOR.setProtoValue             (cv);
		BACKGROUND_COLOR.setProtoValue  (cv);
		BORDER_TOP_COLOR.setProtoValue  (cv);
		BORDER_RIGHT_COLOR.setProtoValue(cv);
		BORDER_BOTTOM_COLOR.setProtoValue(cv);
		BORDER_LEFT_COLOR.setProtoValue (cv);

		BACKGROUND_IMAGE.setProtoValue (new BackgroundImageValue());
		BACKGROUND_REPEAT.setProtoValue(new BackgroundRepeatValue());
		// BACKGROUND is a shorthand and gets its own value type from the internal package,
		// distinct from the per-part background prototypes above it.
		BACKGROUND.setProtoValue       (new BackgroundValue());

		FONT_WEIGHT.setProtoValue(new FontWeightValue());
		FONT_SIZE.setProtoValue  (new FontSizeValue());
		FONT_STYLE.setProtoValue (new FontStyleValue());
		FONT_FAMILY.setProtoValue(new FontFamilyValue());
		FONT.setProtoValue       (new FontValue());

		TEXT_DECORATION.setProtoValue(new TextDecorationValue());

		POSITION.setProtoValue(new PositionValue());
		DISPLAY.setProtoValue (new DisplayValue());

		WHITE_SPACE.setProtoValue(new WhiteSpaceValue());

		TABLE_LAYOUT.setProtoValue(new TableLayoutValue());
		
		// Values that represent 1-4 length values
		FourSidesLengthValue iv = new FourSidesLengthValue();
		// MARGIN, PADDING and BORDER_WIDTH share one prototype for the shorthand forms that take
		// one to four lengths.
		MARGIN.setProtoValue (iv);
		PADDING.setProtoValue(iv);
		BORDER_WIDTH.setProtoValue(iv);
		
		// Length values
		LengthValue lv = new LengthValue();
      // The same LengthValue instance serves width, height and every single-side margin and
      // padding property.
      WIDTH.setProtoValue (lv);
      HEIGHT.setProtoValue(lv);

      MARGIN_TOP.setProtoValue   (lv);
      MARGIN_RIGHT.setProtoValue (lv);
      MARGIN_BOTTOM.setProtoValue(lv);
      MARGIN_LEFT.setProtoValue  (lv);

		PADDING_TOP.setProtoValue   (lv);
      PADDING_RIGHT.setProtoValue (lv);
      PADDING_BOTTOM.setProtoValue(lv);
      PADDING_LEFT.setProtoValue  (lv);

		// Border width values
		BorderWidthSideValue bwsv = new BorderWidthSideValue();
		// The four per-side border width properties share one prototype, separate from the
		// four-sided BORDER_WIDTH shorthand above.
		BORDER_TOP_WIDTH.setProtoValue   (bwsv);
		BORDER_RIGHT_WIDTH.setProtoValue (bwsv);
		BORDER_BOTTOM_WIDTH.setProtoValue(bwsv);
		BORDER_LEFT_WIDTH.setProtoValue  (bwsv);
		
		// Border style values
		BorderStyleSideValue bssv = new BorderStyleSideValue();
		BORDER_TOP_STYLE.setProtoValue   (bssv);
		BORDER_RIGHT_STYLE.setProtoValue (bssv);
		BORDER_BOTTOM_STYLE.setProtoValue(bssv);
		BORDER_LEFT_STYLE.setProtoValue  (bssv);

		// Border shorthand values
		BorderValue bv = new BorderValue();
		// The four side shorthands and BORDER itself all use this one BorderValue prototype.
		BORDER_TOP.setProtoValue   (bv);
		BORDER_RIGHT.setProtoValue (bv);
		BORDER_BOTTOM.setProtoValue(bv);
		BORDER_LEFT.setProtoValue  (bv);
		
		BORDER.setProtoValue       (bv);
		BORDER_STYLE.setProtoValue (new BorderStyleValue());
		BORDER_COLOR.setProtoValue (new BorderColorValue());
		BORDER_SPACING.setProtoValue(new BorderSpacingValue());

		TEXT_ALIGN.setProtoValue(new TextAlignValue());
		
		// M7_INHERIT, the only non-standard name in the registry, takes a plain StringValue
		// prototype.
		M7_INHERIT.setProtoValue(new StringValue());
	}	

	// Create a property value representation from a parser value 
	public CssPropertyValue parseCss(CSSValue parserValue)
	{
		// Delegates to the prototype and passes this descriptor, so a prototype shared by several
		// properties knows which one it is parsing. A null result means the value was not
		// accepted; it is returned as is, with no text recorded.
		CssPropertyValue propVal = getProtoValue().parseCss(parserValue, this);
		if (propVal != null) {
			// Keeps the parser's own text for the value, so the original spelling can be read back
			// with getSpecifiedString.
			propVal.setSpecifiedString(parserValue.getCssText());
		}
		return propVal;
	}

	// Create a property value representation from a string
	public CssPropertyValue parseValueText(String valueText)
	{
		// Same flow as parseCss but from raw text; the stored text is exactly valueText as passed,
		// not a normalized form.
		CssPropertyValue propVal = getProtoValue().parseValueText(valueText, this);
		if (propVal != null) {
			propVal.setSpecifiedString(valueText);
		}
		return propVal;
	}

	// Get a new value instance, for use as an uninitialized property value
	public CssPropertyValue newValueInstance()
	{
		// Clones so that callers never share the prototype, which may serve other properties too.
		// For example, COLOR and BACKGROUND_COLOR each get their own copy of the one ColorValue.
		// The cast relies on clone returning a CssPropertyValue.
		return (CssPropertyValue) getProtoValue().clone();
	}

	private CssPropertyValue getProtoValue()
	{
		// One-time setup shared by all descriptors: the first call on any property initializes
		// every property's prototype, and after that the flag skips the setup.
		if (!mProtoValuesInitialized) {
			initProtoValues();
			// The flag is set only after initProtoValues returns, so if that call throws, the next
			// call runs the full setup again.
			mProtoValuesInitialized = true;
		}
		return mProtoValue;
	}

	private void setProtoValue(CssPropertyValue protoValue)
	{
		mProtoValue = protoValue;
	}
	
	/**
	 * Returns the bare name, so a descriptor prints as, for example, "font-size" in logs or string
	 * joins.
	 */
	public String toString()
	{
		return mName;
	}

	// ******************************************************************
	// * Private Members
	// ******************************************************************

	private String mName;
	private boolean mIsInherited;
	/**
	 * Set only by initProtoValues and null until getProtoValue triggers it, so it is always read
	 * through getProtoValue.
	 */
	private CssPropertyValue mProtoValue;

	// ******************************************************************
	// * Static Fields
	// ******************************************************************

	public final static  CssProperty AZIMUTH = new CssProperty("azimuth", true);
	public final static  CssProperty BACKGROUND = new CssProperty("background", false);
	public final static  CssProperty BACKGROUND_ATTACHMENT = new CssProperty("background-attachment", false);
	public final static  CssProperty BACKGROUND_COLOR = new CssProperty("background-color", false);
	public final static  CssProperty BACKGROUND_IMAGE = new CssProperty("background-image", false);
	public final static  CssProperty BACKGROUND_POSITION = new CssProperty("background-position", false);
	public final static  CssProperty BACKGROUND_REPEAT = new CssProperty("background-repeat", false);
	public final static  CssProperty BORDER = new CssProperty("border", false);
	public final static  CssProperty BORDER_COLLAPSE = new CssProperty("border-collapse", true);
	public final static  CssProperty BORDER_COLOR = new CssProperty("border-color", false);
	public final static  CssProperty BORDER_SPACING = new CssProperty("border-spacing", true);
	public final static  CssProperty BORDER_STYLE = new CssProperty("border-style", false);
	public final static  CssProperty BORDER_TOP = new CssProperty("border-top", false);
	public final static  CssProperty BORDER_RIGHT = new CssProperty("border-right", false);
	public final static  CssProperty BORDER_BOTTOM = new CssProperty("border-bottom", false);
	public final static  CssProperty BORDER_LEFT = new CssProperty("border-left", false);
	public final static  CssProperty BORDER_TOP_COLOR = new CssProperty("border-top-color", false);
	public final static  CssProperty BORDER_RIGHT_COLOR = new CssProperty("border-right-color", false);
	public final static  CssProperty BORDER_BOTTOM_COLOR = new CssProperty("border-bottom-color", false);
	public final static  CssProperty BORDER_LEFT_COLOR = new CssProperty("border-left-color", false);
	public final static  CssProperty BORDER_TOP_STYLE = new CssProperty("border-top-style", false);
	public final static  CssProperty BORDER_RIGHT_STYLE = new CssProperty("border-right-style", false);
	public final static  CssProperty BORDER_BOTTOM_STYLE = new CssProperty("border-bottom-style", false);
	public final static  CssProperty BORDER_LEFT_STYLE = new CssProperty("border-left-style", false);
	public final static  CssProperty BORDER_TOP_WIDTH = new CssProperty("border-top-width", false);
	public final static  CssProperty BORDER_RIGHT_WIDTH = new CssProperty("border-right-width", false);
	public final static  CssProperty BORDER_BOTTOM_WIDTH = new CssProperty("border-bottom-width", false);
	public final static  CssProperty BORDER_LEFT_WIDTH = new CssProperty("border-left-width", false);
	public final static  CssProperty BORDER_WIDTH = new CssProperty("border-width", false);
	public final static  CssProperty BOTTOM = new CssProperty("bottom", false);
	public final static  CssProperty CAPTION_SIDE = new CssProperty("caption-side", true);
	public final static  CssProperty CLEAR = new CssProperty("clear", false);
	public final static  CssProperty CLIP = new CssProperty("clip", false);
	public final static  CssProperty COLOR = new CssProperty("color", true);
	public final static  CssProperty CONTENT = new CssProperty("content", false);
	public final static  CssProperty COUNTER_INCREMENT = new CssProperty("counter-increment", false);
	public final static  CssProperty COUNTER_RESET = new CssProperty("counter-reset", false);
	public final static  CssProperty CUE = new CssProperty("cue", false);
	public final static  CssProperty CUE_AFTER = new CssProperty("cue-after", false);
	public final static  CssProperty CUE_BEFORE = new CssProperty("cue-before", false);
	public final static  CssProperty CURSOR = new CssProperty("cursor", true);
	public final static  CssProperty DIRECTION = new CssProperty("direction", true);
	public final static  CssProperty DISPLAY = new CssProperty("display", false);
	public final static  CssProperty ELEVATION = new CssProperty("elevation", true);
	public final static  CssProperty EMPTY_CELLS = new CssProperty("empty-cells", true);
	public final static  CssProperty FLOAT = new CssProperty("float", false);
	public final static  CssProperty FONT = new CssProperty("font", true);
	public final static  CssProperty FONT_FAMILY = new CssProperty("font-family", true);
	public final static  CssProperty FONT_SIZE = new CssProperty("font-size", true);
	public final static  CssProperty FONT_SIZE_ADJUST = new CssProperty("font-size-adjust", true);
	public final static  CssProperty FONT_STRETCH = new CssProperty("font-stretch", true);
	public final static  CssProperty FONT_STYLE = new CssProperty("font-style", true);
	public final static  CssProperty FONT_VARIANT = new CssProperty("font-variant", true);
	public final static  CssProperty FONT_WEIGHT = new CssProperty("font-weight", true);
	public final static  CssProperty HEIGHT = new CssProperty("height", false);
	public final static  CssProperty LEFT = new CssProperty("left", false);
	public final static  CssProperty LETTER_SPACING = new CssProperty("letter-spacing", true);
	public final static  CssProperty LINE_HEIGHT = new CssProperty("line-height", true);
	public final static  CssProperty LIST_STYLE = new CssProperty("list-style", true);
	public final static  CssProperty LIST_STYLE_IMAGE = new CssProperty("list-style-image", true);
	public final static  CssProperty LIST_STYLE_POSITION = new CssProperty("list-style-position", true);
	public final static  CssProperty LIST_STYLE_TYPE = new CssProperty("list-style-type", true);
	public final static  CssProperty MARGIN = new CssProperty("margin", false);
	public final static  CssProperty MARGIN_TOP = new CssProperty("margin-top", false);
	public final static  CssProperty MARGIN_RIGHT = new CssProperty("margin-right", false);
	public final static  CssProperty MARGIN_BOTTOM = new CssProperty("margin-bottom", false);
	public final static  CssProperty MARGIN_LEFT = new CssProperty("margin-left", false);
	public final static  CssProperty MARKER_OFFSET = new CssProperty("marker-offset", false);
	public final static  CssProperty MARKS = new CssProperty("marks", false);
	public final static  CssProperty MAX_HEIGHT = new CssProperty("max-height", false);
	public final static  CssProperty MAX_WIDTH = new CssProperty("max-width", false);
	public final static  CssProperty MIN_HEIGHT = new CssProperty("min-height", false);
	public final static  CssProperty MIN_WIDTH = new CssProperty("min-width", false);
	public final static  CssProperty ORPHANS = new CssProperty("orphans", true);
	public final static  CssProperty OUTLINE = new CssProperty("outline", false);
	public final static  CssProperty OUTLINE_COLOR = new CssProperty("outline-color", false);
	public final static  CssProperty OUTLINE_STYLE = new CssProperty("outline-style", false);
	public final static  CssProperty OUTLINE_WIDTH = new CssProperty("outline-width", false);
	public final static  CssProperty OVERFLOW = new CssProperty("overflow", false);
	public final static  CssProperty PADDING = new CssProperty("padding", false);
	public final static  CssProperty PADDING_TOP = new CssProperty("padding-top", false);
	public final static  CssProperty PADDING_RIGHT = new CssProperty("padding-right", false);
	public final static  CssProperty PADDING_BOTTOM = new CssProperty("padding-bottom", false);
	public final static  CssProperty PADDING_LEFT = new CssProperty("padding-left", false);
	public final static  CssProperty PAGE = new CssProperty("page", true);
	public final static  CssProperty PAGE_BREAK_AFTER = new CssProperty("page-break-after", false);
	public final static  CssProperty PAGE_BREAK_BEFORE = new CssProperty("page-break-before", false);
	public final static  CssProperty PAGE_BREAK_INSIDE = new CssProperty("page-break-inside", true);
	public final static  CssProperty PAUSE = new CssProperty("pause", false);
	public final static  CssProperty PAUSE_AFTER = new CssProperty("pause-after", false);
	public final static  CssProperty PAUSE_BEFORE = new CssProperty("pause-before", false);
	public final static  CssProperty PITCH = new CssProperty("pitch", true);
	public final static  CssProperty PITCH_RANGE = new CssProperty("pitch-range", true);
	public final static  CssProperty PLAY_DURING = new CssProperty("play-during", false);
	public final static  CssProperty POSITION = new CssProperty("position", false);
	public final static  CssProperty QUOTES = new CssProperty("quotes", false);
	public final static  CssProperty RICHNESS = new CssProperty("richness", true);
	public final static  CssProperty RIGHT = new CssProperty("right", false);
	public final static  CssProperty SIZE = new CssProperty("size", false);
	public final static  CssProperty SPEAK = new CssProperty("speak", true);
	public final static  CssProperty SPEAK_HEADER = new CssProperty("speak-header", true);
	public final static  CssProperty SPEAK_NUMERAL = new CssProperty("speak-numeral", true);
	public final static  CssProperty SPEAK_PUNCTUATION = new CssProperty("speak-punctuation", true);
	public final static  CssProperty SPEECH_RATE = new CssProperty("speech-rate", true);
	public final static  CssProperty STRESS = new CssProperty("stress", true);
	public final static  CssProperty TABLE_LAYOUT = new CssProperty("table-layout", false);
	public final static  CssProperty TEXT_ALIGN = new CssProperty("text-align", true);
	public final static  CssProperty TEXT_DECORATION = new CssProperty("text-decoration", true);
	public final static  CssProperty TEXT_INDENT = new CssProperty("text-indent", true);
	public final static  CssProperty TEXT_SHADOW = new CssProperty("text-shadow", false);
	public final static  CssProperty TEXT_TRANSFORM = new CssProperty("text-transform", true);
	public final static  CssProperty TOP = new CssProperty("top", false);
	public final static  CssProperty UNICODE_BIDI = new CssProperty("unicode-bidi", false);
	public final static  CssProperty VERTICAL_ALIGN = new CssProperty("vertical-align", false);
	public final static  CssProperty VISIBILITY = new CssProperty("visibility", false);
	public final static  CssProperty VOICE_FAMILY = new CssProperty("voice-family", true);
	public final static  CssProperty VOLUME = new CssProperty("volume", true);
	public final static  CssProperty WHITE_SPACE = new CssProperty("white-space", false);
	public final static  CssProperty WIDOWS = new CssProperty("widows", true);
	public final static  CssProperty WIDTH = new CssProperty("width", false);
	public final static  CssProperty WORD_SPACING = new CssProperty("word-spacing", true);
	public final static  CssProperty Z_INDEX = new CssProperty("z-index", false);
	
	/**
	 * Not a standard CSS property, but it is listed in mAllProperties like the others, so
	 * getProperty finds it and the generic pass reaches it.
	 */
	public final static CssProperty M7_INHERIT = new CssProperty("m7-inherit", true);
	
	/**
	 * Static fields initialize in textual order, so this array must stay below every constant it
	 * lists; placed above them, it would be filled with nulls. Only properties listed here are
	 * found by getProperty and reached by the generic pass of initProtoValues.
	 */
	private static CssProperty[] mAllProperties = {
	   AZIMUTH,
		BACKGROUND,
		BACKGROUND_ATTACHMENT,
		BACKGROUND_COLOR,
		BACKGROUND_IMAGE,
		BACKGROUND_POSITION,
		BACKGROUND_REPEAT,
		BORDER,
		BORDER_COLLAPSE,
		BORDER_COLOR,
		BORDER_SPACING,
		BORDER_STYLE,
		BORDER_TOP,
		BORDER_RIGHT,
		BORDER_BOTTOM,
		BORDER_LEFT,
		BORDER_TOP_COLOR,
		BORDER_RIGHT_COLOR,
		BORDER_BOTTOM_COLOR,
		BORDER_LEFT_COLOR,
		BORDER_TOP_STYLE,
		BORDER_RIGHT_STYLE,
		BORDER_BOTTOM_STYLE,
		BORDER_LEFT_STYLE,
		BORDER_TOP_WIDTH,
		BORDER_RIGHT_WIDTH,
		BORDER_BOTTOM_WIDTH,
		BORDER_LEFT_WIDTH,
		BORDER_WIDTH,
		BOTTOM,
		CAPTION_SIDE,
		CLEAR,
		CLIP,
		COLOR,
		CONTENT,
		COUNTER_INCREMENT,
		COUNTER_RESET,
		CUE,
		CUE_AFTER,
		CUE_BEFORE,
		CURSOR,
		DIRECTION,
		DISPLAY,
		ELEVATION,
		EMPTY_CELLS,
		FLOAT,
		FONT,
		FONT_FAMILY,
		FONT_SIZE,
		FONT_SIZE_ADJUST,
		FONT_STRETCH,
		FONT_STYLE,
		FONT_VARIANT,
		FONT_WEIGHT,
		HEIGHT,
		LEFT,
		LETTER_SPACING,
		LINE_HEIGHT,
		LIST_STYLE,
		LIST_STYLE_IMAGE,
		LIST_STYLE_POSITION,
		LIST_STYLE_TYPE,
		MARGIN,
		MARGIN_TOP,
		MARGIN_RIGHT,
		MARGIN_BOTTOM,
		MARGIN_LEFT,
		MARKER_OFFSET,
		MARKS,
		MAX_HEIGHT,
		MAX_WIDTH,
		MIN_HEIGHT,
		MIN_WIDTH,
		ORPHANS,
		OUTLINE,
		OUTLINE_COLOR,
		OUTLINE_STYLE,
		OUTLINE_WIDTH,
		OVERFLOW,
		PADDING,
		PADDING_TOP,
		PADDING_RIGHT,
		PADDING_BOTTOM,
		PADDING_LEFT,
		PAGE,
		PAGE_BREAK_AFTER,
		PAGE_BREAK_BEFORE,
		PAGE_BREAK_INSIDE,
		PAUSE,
		PAUSE_AFTER,
		PAUSE_BEFORE,
		PITCH,
		PITCH_RANGE,
		PLAY_DURING,
		POSITION,
		QUOTES,
		RICHNESS,
		RIGHT,
		SIZE,
		SPEAK,
		SPEAK_HEADER,
		SPEAK_NUMERAL,
		SPEAK_PUNCTUATION,
		SPEECH_RATE,
		STRESS,
		TABLE_LAYOUT,
		TEXT_ALIGN,
		TEXT_DECORATION,
		TEXT_INDENT,
		TEXT_SHADOW,
		TEXT_TRANSFORM,
		TOP,
		UNICODE_BIDI,
		VERTICAL_ALIGN,
		VISIBILITY,
		VOICE_FAMILY,
		VOLUME,
		WHITE_SPACE,
		WIDOWS,
		WIDTH,
		WORD_SPACING,
		Z_INDEX,
		
		M7_INHERIT // M7-specific
	};

	/**
	 * Maps names to descriptors; it stays null until the first getProperty call builds it.
	 */
	private static Map mPropertyMap;
	/**
	 * False until getProtoValue has run initProtoValues once. It is static, so one flag covers all
	 * descriptors together.
	 */
	private static boolean mProtoValuesInitialized;
}
