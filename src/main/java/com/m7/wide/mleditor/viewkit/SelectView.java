/*
 * Renders a select form field as a drop-down menu or a list, chosen from the element's rendering
 * size. A menu gets the menu icon and extra width for the arrow background. Its background and a
 * centered arrow are painted at the right edge of the content box. A list gets the list icon and
 * grows taller by one label height per extra row.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.util.SwingUtil;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.elemkit.SelectElem;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.resources.ResourceKeys;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public class SelectView extends FormFieldView
{
    private static final String MENU_FIELD_ICON = "menu-field.gif";
    private static final String LIST_FIELD_ICON = "list-field.gif";
    private static final String MENU_ARROW_BK_ICON = "combo-arrow-bk.gif";
    private static final String MENU_ARROW_ICON = "combo-arrow.gif";
    
    private static final int MENU_ARROW_SPACING = 5;

    public SelectView(DocumentElement elem, LineView parentView) {
        super(elem, parentView);
    }
    
    private Image getMenuArrowBkIcon() {
        return ImageCache.getImage(getElement().getDocument(),
                MENU_ARROW_BK_ICON, ResourceKeys.baseClass());
    }
    
    private Image getMenuArrowIcon() {
        return ImageCache.getImage(getElement().getDocument(),
                MENU_ARROW_ICON, ResourceKeys.baseClass());
    }
    
    /**
     * Rendering sizes of 0 and 1 both count as a menu; size 4, for example, is a list.
     */
    private boolean isMenu() {
        SelectElem elem = (SelectElem) getElement();
        int size = elem.getRenderingSize();
        return size <= 1;
    }
    
    public Image getIcon() {
        String iconUri = isMenu() ? MENU_FIELD_ICON : LIST_FIELD_ICON;
        return ImageCache.getImage(getElement().getDocument(), iconUri, ResourceKeys.baseClass());
    }
    
    public int getContentWidth() {
        // The fixed spacing is added for lists as well as menus, on top of the base content width.
        int width = super.getContentWidth() + MENU_ARROW_SPACING;
        if (isMenu()) {
            width += getMenuArrowBkIcon().getWidth(null);
        }
        return width;
    }
    
    // Adds one label height for each visible row beyond the first.
    public int getContentHeight() {
    	// For example, size 4 adds three label heights. Size 0 is treated as 1, so the result is
    	// the base height.
    	int height = super.getContentHeight();
        SelectElem elem = (SelectElem) getElement();
        int size = elem.getRenderingSize();
        height += (Math.max(size, 1) - 1) * getLabelHeight();
        return height;
    }
    
    public void paintContent(Rectangle contentBox, Graphics g) {
        super.paintContent(contentBox, g);
        if (isMenu()) {
            Image bkImg = getMenuArrowBkIcon();
            int width = bkImg.getWidth(null);
            // The background is right-aligned in the content box and stretched to its full height,
            // keeping its own width.
            int x = contentBox.x + contentBox.width - width;
            g.drawImage(bkImg,
                        x,
                        contentBox.y,
                        width,
                        contentBox.height, null);
            
            Image arrowIcon = getMenuArrowIcon();
            // The arrow is centered over the background, shifted one pixel right and down. For
            // example, a 16-wide background and a 10-wide arrow put it at x + 1 + 3.
            SwingUtil.paintImage(arrowIcon, g,
            	x + 1 + (width - arrowIcon.getWidth(null)) / 2,
            	contentBox.y + 1 + (contentBox.height - arrowIcon.getHeight(null)) / 2);
        }
    }
}
