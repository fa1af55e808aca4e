/*
 * Lays out a header strip at the top and a body below it. The header holds a title banner in the
 * center and a fixed toolbar on the right, styled by the form UI manager on a white background.
 * Callers fill the toolbar through getToolBar and place body content with addComponent. The
 * toolbar turns actions into compact icon buttons and, while spacing is managed, pads each button
 * and any component that follows a separator.
 */
package com.m7.wide.doceditor.form;

import com.m7.util.SwingUtil;
import com.m7.wide.FormUIManager;
import com.m7.wide.WideEnv;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class TitlePanel extends JPanel
{

    public TitlePanel(String title)
    {
        super(new BorderLayout());
        JPanel titlePanel = new JPanel(new BorderLayout());
        mBanner = new TitleBanner(title);
        titlePanel.add(mBanner, "Center");
        mToolBar = new ToolBar();
        mToolBar.setFloatable(false);
        titlePanel.add(mToolBar, "East");
        FormUIManager mgr = WideEnv.getEnv().getFormUIManager();
        mgr.adapt(mToolBar);
        titlePanel.setBackground(Color.white);
        add(titlePanel, "North");
    }

    public ToolBar getToolBar()
    {
        return mToolBar;
    }

    public void addComponent(JComponent comp)
    {
        // The body goes into the outer panel's center, below the header in the north.
        add(comp, "Center");
    }

    public static class ToolBar extends JToolBar
    {

        public void setManageSpaing(boolean b)
        {
            mManageSpacing = b;
        }

        /**
         * Uses the action's "Name" value as tooltip text rather than button text, and requires its
         * "SmallIcon". Clicks are forwarded to the action. When spacing is managed, each button
         * gets 7 pixels of right padding.
         */
        public JButton addActionButton(final Action action)
        {
            String name = (String)action.getValue("Name");
            Icon icon = (Icon)action.getValue("SmallIcon");
            assert icon != null;
            JButton button = SwingUtil.createCompactButton(icon);
            button.setToolTipText(name);
            button.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e)
                {
                    action.actionPerformed(e);
                }
            });
            int spacing = mManageSpacing? 7 : 0;
            button.setBorder(new EmptyBorder(0, 0, 0, spacing));
            button.setBackground(Color.WHITE);
            add(button);
            return button;
        }

        /**
         * Runs for every added child, including buttons from addActionButton. Example: adding a
         * button right after a separator wraps its border with 7 pixels of left padding. That
         * padding sits outside the button's existing border, so the 7-pixel right padding is kept.
         */
        public Component add(Component comp)
        {
            int count = getComponentCount();
            // The count check keeps getComponent from being called with -1 on an empty toolbar.
            if (mManageSpacing && count != 0 && (getComponent(count - 1) instanceof JToolBar.Separator) && (comp instanceof JComponent)) {
                JComponent jcomp = (JComponent)comp;
                jcomp.setBorder(new CompoundBorder(new EmptyBorder(0, 7, 0, 0), jcomp.getBorder()));
            }
            return super.add(comp);
        }

        private static final int DEFAULT_SPACING = 7;
        private boolean mManageSpacing;

        public ToolBar()
        {
            // Spacing is managed by default.
            mManageSpacing = true;
        }
    }


    private TitleBanner mBanner;
    private ToolBar mToolBar;
    private int mRow;
}
