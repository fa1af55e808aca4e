/*
 * Table row element that can find its enclosing table, append generated cells and keep a combined
 * background value. getTable climbs the parent chain, appendCells builds cell elements through the
 * document and appends each one as an ended tag, and cssStyleChanged rebuilds the cached
 * background whenever the style changes.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.css.BackgroundImageValue;
import com.m7.wide.mldoc.css.BackgroundRepeatValue;
import com.m7.wide.mldoc.css.ColorValue;
import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.internal.BackgroundValue;

/**
 * Represents an HTML table row element. 
 */
public class HtmlRowElem extends TagElem {
    /**
     * Built by cssStyleChanged from the style's color, image and repeat values; null when the
     * style sets none of them.
     */
    private BackgroundValue mBackground;
    
    public HtmlRowElem(Document doc) {
        super(doc);
    }
    
    /**
     * Checks every ancestor, not only the direct parent, so a row inside a section element such as
     * tbody still reaches its table; once getParent returns null the loop ends and null is
     * returned.
     */
    public HtmlTableElem getTable() {
        DocumentElement parent = this;
        do {
            parent = parent.getParent();
            if (parent instanceof HtmlTableElem) {
                return (HtmlTableElem) parent;
            }
        } while (parent != null);
        return null;
    }
    
    public void appendCells(int countCells) {
        appendCells("td", countCells);
    }

    public void appendHeaders(int countCells) {
        appendCells("th", countCells);
    }

    /**
     * The assertion requires isAdopted() to be false. A count of zero or less appends nothing;
     * appendCells(2) adds two "td" cells, each appended as an ended tag.
     */
    public void appendCells(String tagName, int countCells) {
        assert !isAdopted();
        Document doc = getDocument();
        for (int i = 0; i < countCells; i++) {
            DocumentElement cell = doc.createTagElement(3, null, tagName);
            ElementUtil.appendEndedTag(this, cell); 
        }
    }
    
    public CellIterator cellIterator() {
        return new CellIterator(this);
    }
    
    protected BackgroundValue getBackground() {
        return mBackground;
    }
    
    @Override
    protected void cssStyleChanged() {
        super.cssStyleChanged();
        
        // Cleared first so that a style which no longer sets any background part leaves the cache
        // null.
        mBackground = null;
        CssStyle style = getCssStyle();
        ColorValue backgroundColor = style.getBackgroundColor();
        BackgroundImageValue backgroundImage = style.getBackgroundImage();
        BackgroundRepeatValue backgroundRepeat =style.getBackgroundRepeat();
        if (backgroundColor != null || backgroundImage != null || backgroundRepeat != null) {
            // When any part is set, the BACKGROUND property of the modifiable style is set to null
            // and the combined value is built from all three parts, unset parts staying null.
            getModifiableCssStyle().setPropertyValue(CssProperty.BACKGROUND, null);
            mBackground = new BackgroundValue();
            mBackground.setBackgroundColor(backgroundColor);
            mBackground.setBackgroundImage(backgroundImage);
            mBackground.setBackgroundRepeat(backgroundRepeat);
        }
    }
}
