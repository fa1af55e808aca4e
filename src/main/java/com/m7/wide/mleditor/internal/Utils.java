/*
 * Shared character codes and small layout helpers.
 */
package com.m7.wide.mleditor.internal;

import java.util.List;

public class Utils {
    public static final char TAB = '\t';
    public static final char LINE_FEED = '\n';
    public static final char ESCAPE = (char)27;
    public static final char BACK_SPACE = (char)8;
    public static final char FORWARD_DELETE = (char)127;

    /**
     * Removes from the end so the lower indices stay valid; toIndex is exclusive.
     */
    public static void removeListRange(List list, int fromIndex, int toIndex) {
        for (int i = toIndex - 1; i >= fromIndex; i--) {
            list.remove(i);
        }
    }

    /**
     * Distance to the next 20 px tab stop. Example: 45 gives 60 − 45 = 15; 40, on a stop, gives a
     * full 20.
     */
    public static int getTabWidth(int tabPixOffset) {
        int TAB_WIDTH = 20;
        return ((tabPixOffset / TAB_WIDTH) + 1) * TAB_WIDTH -
            tabPixOffset;
    }

    public static boolean isLineFeed(char c) {
        return c == LINE_FEED;
    }

    public static int roundUp(float w) {
        return (int)(w + 0.5f);
    }
}
