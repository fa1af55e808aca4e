package com.m7.wide.jstudio.util;

import com.m7.wide.WideEnv;
import com.m7.wide.dialog.WideDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.WindowConstants;

/**
 *  Convenient dialog with an "Ok panel" at the bottom.
 *  The panel has 3 buttons: Ok, Cancel, and Help.
 *  You add content to the Center part of the accessed content pane.
 *  The size defaults to DEFAULT_PANEL; use pack() or setSize() to change it.
 */
public class OkDialog extends WideDialog
{
    /**
     * Read once when the class loads, so later screen changes do not affect it. DEFAULT_PANEL is a
     * fifth of the width and a quarter of the height: 1920x1080 gives 384x270.
     */
    public final static Dimension SCREEN = Toolkit.getDefaultToolkit().getScreenSize();
    public final static Dimension DEFAULT_PANEL = new Dimension(SCREEN.width / 5, SCREEN.height / 4);

    private OkPanel mOkPanel;
    /**
     * Starts true, so closing by the window button, Escape or Cancel all report cancelled. Only
     * okPressed clears it.
     */
    private boolean mIsCancelled = true;
    private String mHelpId;

    /**
     *  Creates a dialog without a title.
     */
    public OkDialog()
    {
        super();
        init();
    }

    /**
     *  Creates a dialog with the specified title.
     */
    public OkDialog(String title)
    {
        super(title);
        init();
    }

    /**
     *  Creates a dialog with the specified parent and title.
     *  @param parent the dialog from which this dialog is displayed.
     *  @param title the dialog title
     */
    public OkDialog(WideDialog parent, String title)
    {
        super(parent, title);
        init();
    }

    private void init()
    {
        Container contentPane = getContentPane();
        contentPane.setLayout(new java.awt.BorderLayout(6,6));

        mOkPanel = new OkPanel();
        contentPane.add(mOkPanel, BorderLayout.SOUTH);
        javax.swing.JButton okButton = mOkPanel.getOkButton();
        // Enter in the dialog triggers Ok.
        getRootPane().setDefaultButton(okButton);

        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                okPressed();
            }
        });

        mOkPanel.getCancelButton().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancelPressed();
            }
        });

        mOkPanel.getHelpButton().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                helpPressed();
            }
        });

        // Centering uses the size at this point. A later pack() or setSize() keeps the top-left
        // corner, so the dialog may no longer be centered.
        setSize(DEFAULT_PANEL);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        setLocationRelativeTo(null); // center it
    }

    /**
     *  Sets the help id used when Help button is pressed.
     */
    public void setHelpId(String helpId)
    {
        mHelpId = helpId;
        // A null id hides the Help button again.
        getHelpButton().setVisible(helpId != null);
    }

    public void addCenter(JComponent comp)
    {
        getContentPane().add(comp, BorderLayout.CENTER);
    }

    public void addNorth(JComponent comp)
    {
        getContentPane().add(comp, BorderLayout.NORTH);
    }

    /**
     * mIsCancelled is private, so an override must call super.okPressed() for isCancelled() to
     * return false.
     */
    protected void okPressed()
    {
        mIsCancelled = false;
        dispose();
    }

    protected void cancelPressed()
    {
        dispose();
    }

    protected void helpPressed()
    {
        WideEnv.getEnv().showHelp(mHelpId);
    }

    public boolean isCancelled()
    {
        return mIsCancelled;
    }

    public JButton getOkButton()
    {
        return mOkPanel.getOkButton();
    }

    public JButton getCancelButton()
    {
        return mOkPanel.getCancelButton();
    }

    public JButton getHelpButton()
    {
        return mOkPanel.getHelpButton();
    }
}
