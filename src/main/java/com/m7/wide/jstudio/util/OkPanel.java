/*
 * Builds the button strip that sits at the bottom of an OK dialog: OK and Cancel grouped on the
 * right, a Help button on the left that starts hidden, and an Escape key binding that clicks
 * Cancel. Button captions come from the resource bundle under the keys "ok", "cancel" and "help".
 * The owning dialog gets the three buttons through the getters and attaches its own listeners to
 * them.
 */
package com.m7.wide.jstudio.util;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class OkPanel extends JPanel
{
    private JButton mOkButton;
    private JButton mCancelButton;
    private JButton mHelpButton;

    public OkPanel()
    {
        super(new BorderLayout());

        JPanel buttonPanel = new JPanel(new FlowLayout());

        String buttonTitle = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "ok");
        // The OK button reports a preferred size at least as wide and tall as Cancel's, so a short
        // caption does not leave it smaller than its neighbour. mCancelButton is read only when
        // the size is asked for, so it must be assigned before the panel is laid out.
        mOkButton = new JButton(buttonTitle)
        {
            public Dimension getPreferredSize()
            {
                Dimension superSize = super.getPreferredSize();
                Dimension cancelSize = mCancelButton.getPreferredSize();
                return new Dimension(Math.max(superSize.width, cancelSize.width),
                                     Math.max(superSize.height, cancelSize.height));
            }
        };
        buttonPanel.add(mOkButton);

        buttonTitle = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "cancel");
        mCancelButton = new JButton(buttonTitle);
        buttonPanel.add(mCancelButton);

        JPanel helpPanel = new JPanel(new FlowLayout());
        buttonTitle = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "help");
        mHelpButton = new JButton(buttonTitle);
        // Help starts hidden; a dialog shows it only once it has a help id to pass along.
        mHelpButton.setVisible(false);
        helpPanel.add(mHelpButton);

        // BorderLayout EAST and WEST push the two groups to opposite edges, leaving any extra
        // width between them.
        add(buttonPanel, BorderLayout.EAST);
        add(helpPanel, BorderLayout.WEST);

        ActionListener escapeListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // doClick runs every listener on Cancel, so Escape closes the dialog exactly as a
                // mouse click would, whatever the owner has wired to that button.
                mCancelButton.doClick();
            }
        };

        // WHEN_IN_FOCUSED_WINDOW makes Escape fire from any focused component in the window, not
        // only when this panel has focus.
        registerKeyboardAction(escapeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
                               JPanel.WHEN_IN_FOCUSED_WINDOW);
    }

    public JButton getOkButton()
    {
        return mOkButton;
    }

    public JButton getCancelButton()
    {
        return mCancelButton;
    }

    public JButton getHelpButton()
    {
        return mHelpButton;
    }
}
