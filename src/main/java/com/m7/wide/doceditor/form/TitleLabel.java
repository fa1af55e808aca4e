/*
 * Builds a titled header panel with a bold label in the first row, an optional help icon beside
 * it, and a two-pixel separator under both. Pressing the help icon asks the environment to show
 * help for the stored help id, and hovering it switches to a hand cursor. The separator paints a
 * horizontal gradient from the form separator color to a background color. For subtitles the
 * gradient is not painted, and the label text is dark blue instead.
 */
package com.m7.wide.doceditor.form;

import com.m7.util.ColorUtil;
import com.m7.util.FontUtil;
import com.m7.wide.FormUIManager;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.doceditor.resources.ResourceKeys;
import com.m7.wide.mleditor.Fonts;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Displays a title above a form component.
 */
public class TitleLabel extends JPanel
{

    public TitleLabel(String label)
    {
        // Uses no icon, plain (non-form, non-subtitle) styling and no help id, so only the label
        // and the separator are added.
        this(label, null, false, false, null);
    }

    public TitleLabel(String label, Image icon, boolean isForm, boolean isSubTitle, String helpId)
    {
        super();
        setLayout(new GridBagLayout());
        mHelpId = helpId;
        // The icon is used only outside form mode; 2 is SwingConstants.LEFT, the label's
        // horizontal alignment.
        if (icon != null && !isForm)
            mLabel = new JLabel(label, new ImageIcon(icon), 2);
        else
            mLabel = new JLabel(label);

        Font f = getFont();
        // Outside western locales the logical "Dialog" font replaces the panel's font name; size
        // is kept and the style is always bold.
        String fontName = FontUtil.isWesternLocale()? f.getName() : "Dialog";
        mLabel.setFont(Fonts.getFont(fontName, f.getSize(), Font.BOLD));
        if (isSubTitle)
            mLabel.setForeground(ColorUtil.getColorByName("darkblue"));

        add(mLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 
            GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, 
            new Insets(0, 0, 0, 0), 0, 0));

        // The help icon is added only when a help id is given, so plain titles get a single-column
        // layout.
        if (helpId != null) {
            Image img = ImageCache.getImage(ImageCache.GLOBAL_OWNER, "help.gif", ResourceKeys.baseClass());

            JLabel helpLabel = new JLabel(new ImageIcon(img));
            helpLabel.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    WideEnv.getEnv().showHelp(mHelpId);
                }

                public void mouseEntered(MouseEvent e) {
                    // This sets the cursor of the whole title panel; the help label has no cursor
                    // of its own, so it shows the hand while hovered.
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }

                public void mouseExited(MouseEvent e) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });
            add(helpLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        mSeparator = new LineComponent(isForm, isSubTitle);
        // Spans both columns so it also runs under the help icon, and the weight of 1.0 with fill
        // 2 (HORIZONTAL) stretches it to the full panel width.
        add(mSeparator, new GridBagConstraints(0, 1, 2, 1, 1.0D, 0.0D,
            GridBagConstraints.NORTHWEST, 2, new Insets(0, 0, 0, 0), 0, 0));
    }

    public static class LineComponent extends JComponent
    {
        public LineComponent(boolean isForm)
        {
            mIsForm = isForm;
        }

        public LineComponent(boolean isForm, boolean isSubTitle)
        {
            mIsForm = isForm;
            mIsSubTitle = isSubTitle;
        }

        /**
         * A height of 2 matches the two-pixel strip painted below; the width of 10 is only a
         * minimum because the layout stretches the line.
         */
        public Dimension getPreferredSize()
        {
            return new Dimension(10, 2);
        }

        protected void paintComponent(Graphics g)
        {
            // Subtitle lines paint nothing and leave a blank two-pixel gap.
            if (!mIsSubTitle) {
                Graphics2D g2 = (Graphics2D)g;
                FormUIManager manager = WideEnv.getEnv().getFormUIManager();
                Color otherColor = mIsForm? manager.getColor("forms.BACKGROUND") : UIManager.getColor("Label.background");
                // The gradient runs from x=0 to the component width at y=0, so the color changes
                // only left to right.
                GradientPaint gp = new GradientPaint(0.0F, 0.0F, manager.getColor("forms.SEPARATOR"), getWidth(), 0.0F, otherColor);
                g2.setPaint(gp);
                g2.fillRect(0, 0, getWidth(), 2);
            }
        }

        private boolean mIsForm;
        private boolean mIsSubTitle;
    }

    private JLabel mLabel;
    private JComponent mSeparator;
    private String mHelpId;
}
