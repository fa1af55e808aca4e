package com.m7.wide.jstudio.util;

import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.jstudio.resources.ResourceKeys;

import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * LabeledPopup is a JPanel containing a JLabel and a JButton. The JButton
 * causes a JPopupMenu to pop-up. The JLabel can optionally have
 * an icon.
 */
public abstract class LabeledPopup extends JPanel 
{
    public LabeledPopup(String labelStr)
    {
        this(labelStr, null);
    }

    public LabeledPopup(String labelStr, Icon icon)
    {
        // The zero gaps keep the label and the arrow button directly next to each other.
        super( new FlowLayout(FlowLayout.LEFT, 0, 0) );

        // Create the menu button
        Image menuArrowImage = ImageCache.getImage(this, "view_menu.gif", 
                                                   ResourceKeys.baseClass());
        final JButton menuButton = new JButton("", new ImageIcon(menuArrowImage));

        //--------------------------------------------------------
        // Create the action to respond to pressing of the menu button
        Action showMenuAction = new AbstractAction()
        {
            // getMenu() is called only when the button is pressed, never during construction.
            // Subclass fields are therefore set by then, and the subclass can return a fresh or
            // updated menu each time.
            public void actionPerformed(ActionEvent e)
            {
                // The menu opens at an offset of 10, 15 from the button's top-left corner.
                getMenu().show(menuButton, 10, 15);
            }
        };

        // Create the label
        JLabel label;
        if (icon != null)
        {
            // With LEADING alignment and TRAILING text position, the icon is drawn before the
            // text.
            label = new JLabel(labelStr, icon, SwingConstants.LEADING);
            label.setHorizontalTextPosition(SwingConstants.TRAILING);
        } else {
            label = new JLabel(labelStr);
        }
        add(label);

        // Wire up the menu button
        menuButton.addActionListener(showMenuAction);
        // With no fill and no border, only the arrow icon shows.
        menuButton.setContentAreaFilled(false);
        menuButton.setBorderPainted(false);
        menuButton.setBorder(new EmptyBorder(0,0,0,0));
        add(menuButton);
    }


    protected abstract JPopupMenu getMenu();
}
