package com.m7.util;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

public class ToolTipUtil {

    /**
     * Hides the tooltip of the specified component (if displayed).
     * <p>
     * Clears the component's tooltip text and toggles the shared tooltip
     * manager off and on so that a displayed tooltip is hidden.
     */
    public static void hideToolTip(JComponent component) {
        // The tooltip text stays cleared afterwards; set it again to show a tooltip later.
        // Components without one are left alone.
        if (component.getToolTipText() == null)
            return;
        component.setToolTipText(null);
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        ttm.setEnabled(false);
        ttm.setEnabled(true);
    }

}
