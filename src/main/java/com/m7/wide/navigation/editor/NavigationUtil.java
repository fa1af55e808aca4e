/*
 * Static helpers for the navigation graph editor: library setup with a black selection color,
 * fitting text to a pixel width, and right-button detection.
 */
package com.m7.wide.navigation.editor;

import com.m7.util.StringUtil;
import com.nwoods.jgo.JGoGlobal;
import com.nwoods.jgo.JGoText;
import com.nwoods.jgo.JGoView;
import com.nwoods.jgo.JGoViewEvent;

import java.awt.Color;
import java.awt.event.InputEvent;

/**
 *	Utility methods.
 */
public class NavigationUtil {
	
	private NavigationUtil() {}
	
    public static void setup() {
        JGoGlobal.setup();
        JGoView.setDefaultPrimarySelectionColor(Color.BLACK);
    }

    /**
     * Measures the text object as it currently stands, then truncates and resets the text until
     * its width fits. The first pass truncates with a limit of the length minus two.
     */
    public static void setTextToMaxWidth(JGoText jgoText, String text, int maxWidth) {
        int maxLength = text.length() - 1;
        while (jgoText.getWidth() > maxWidth) {
            maxLength--;
            text = StringUtil.truncate(text, maxLength);
            jgoText.setText(text);
        }
    }

    /**
     * Either the extended or the older button-3 flag in the modifiers counts as a right click.
     */
    public static boolean isRightClick(JGoViewEvent event) {
        return (((event.getModifiers() & InputEvent.BUTTON3_DOWN_MASK) != 0) ||
                ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0));
    }

}
