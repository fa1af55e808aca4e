/*
 * JLabel that draws a line under its text after normal painting, skipping any leading spaces.
 * Subclasses can turn the line off by overriding `isUnderline`.
 */
package com.m7.swing;

import com.m7.util.SwingUtil;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class UnderlineLabel extends JLabel
{
    public UnderlineLabel(String text)
    {
        super(text);
    }

    public UnderlineLabel(String text, Icon image)
    {
        super(text, image, SwingConstants.LEADING);
    }

    protected boolean isUnderline()
    {
        return true;
    }

    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        if (!isUnderline())
            return;

        Rectangle textRect = new Rectangle();

        SwingUtil.getLabelRectangles(this, textRect, null);
        // The line sits 2 pixels above the bottom of the text rectangle filled in by
        // `SwingUtil.getLabelRectangles`.
        int nUnderlineY = textRect.y + textRect.height - 2;

        String text = getText();
        // Leading spaces are not underlined
        if (text.length() != 0 && text.charAt(0) == ' ')
        {
            int spaces = 1;
            for (int i = 1; i < text.length(); ++i)
            {
                if (text.charAt(i) != ' ')
                    break;

                ++spaces;
            }

            String space = text.substring(0, spaces);
            Graphics graphics = getGraphics();

            // The space run's pixel width comes from this component's font metrics. That width
            // moves the start of the line right and shortens it by the same amount.
            int width =
                    graphics.getFontMetrics().stringWidth(space);
            textRect.x += width;
            textRect.width -= width;
        }

        g.drawLine(textRect.x, nUnderlineY,
                   textRect.x + textRect.width, nUnderlineY);
    }
}
