/*
 * A table cell that, whenever its CSS style changes, fills in the style properties it lacks from
 * its enclosing row and table. The background comes from the row, padding and border settings come
 * from the table, and border color comes from the bordercolor attributes. Properties the cell
 * already has are kept, except margin, which is cleared.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.css.BorderColorValue;
import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.FourSidesLengthValue;
import com.m7.wide.mldoc.css.internal.BackgroundValue;

public class HtmlCellElem extends TagElem {

	public HtmlCellElem(Document doc) {
		super(doc);
	}

	/**
	 * Walks up to the nearest enclosing row, passing over any intermediate elements, and gives
	 * null when there is none.
	 */
	public HtmlRowElem getRow() {
		DocumentElement parent = this;
		while ((parent = parent.getParent()) != null) {
			if (parent instanceof HtmlRowElem)
				return (HtmlRowElem) parent;
		}
		return null;	
	}

	/**
	 * Returns early when the cell is not inside a row within a table, or when none of the six
	 * sources is present, so the style is not made modifiable for nothing.
	 */
	protected void cssStyleChanged() {
		super.cssStyleChanged();
		
		HtmlRowElem rowElem = getRow();
		if (rowElem == null)
			return;
		HtmlTableElem tableElem = rowElem.getTable();
		if (tableElem == null)
			return;

		BackgroundValue background = rowElem.getBackground();
		FourSidesLengthValue margin = getCssStyle().getMargin();
		FourSidesLengthValue padding = tableElem.getCellsPadding();
		CssStyle borderStyle = tableElem.getCellsBorderStyle();
		String rowBorderColor = ElementUtil.getFixedAttrValue(rowElem, "bordercolor");
		String tableBorderColor = ElementUtil.getFixedAttrValue(tableElem, "bordercolor");

		if (padding == null && borderStyle == null
		&& margin == null && background == null
		&& rowBorderColor == null && tableBorderColor == null)
			return;

		CssStyle style = getModifiableCssStyle();

		// Each background part is copied only when the cell lacks that part.
		if (background != null) {
			if (style.getBackgroundColor() == null) {
				style.setPropertyValue(CssProperty.BACKGROUND_COLOR,
					background.getBackgroundColor());
			}
			if (style.getBackgroundImage() == null) {
				style.setPropertyValue(CssProperty.BACKGROUND_IMAGE,
					background.getBackgroundImage());
			}
			if (style.getBackgroundRepeat() == null) {
				style.setPropertyValue(CssProperty.BACKGROUND_REPEAT,
					background.getBackgroundRepeat());
			}
		}
		// Any margin on the cell is cleared, not inherited.
		if (margin != null) {
			style.setPropertyValue(CssProperty.MARGIN, null);
		}
		if (padding != null && style.getPadding() == null) {
			style.setPropertyValue(CssProperty.PADDING, padding);
		}

		// A row bordercolor attribute takes precedence over the table's, and the border color is
		// then read from that element's CSS style. If that gives null, the table's cell border
		// style below may still supply a color.
		if (style.getBorderColor() == null
		&& (rowBorderColor != null || tableBorderColor != null)) {
			BorderColorValue bcv = (rowBorderColor != null) ?
				rowElem.getCssStyle().getBorderColor() :
				tableElem.getCssStyle().getBorderColor();
			if (bcv != null)
				style.setPropertyValue(CssProperty.BORDER_COLOR, bcv);
		}
		// The table's cell border style fills in only the border width, color and style that are
		// still missing.
		if (borderStyle != null) {
			if (style.getBorderWidth() == null)
				style.setPropertyValue(CssProperty.BORDER_WIDTH, borderStyle.getBorderWidth());
			if (style.getBorderColor() == null)
				style.setPropertyValue(CssProperty.BORDER_COLOR, borderStyle.getBorderColor());
			if (style.getBorderStyle() == null)
				style.setPropertyValue(CssProperty.BORDER_STYLE, borderStyle.getBorderStyle());
		}
	}
}
