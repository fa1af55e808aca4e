/*
 * Swaps a panel between its normal content and a message, using a CardLayout with two named cards.
 * The main card is added first, so it is shown initially and mCurrentCard starts in step with it.
 * showMain and showMessage switch cards only when the target differs from the one tracked as
 * current.
 */
package com.m7.wide.jstudio.util;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *  JComponent with two “faces” or states. One state shows a message, the other
 *  shows the normal component contents.
 */
public class TwoFaceMessageComponent extends JPanel
{
    private String mCurrentCard;

    private static final String MAIN_CARD = "main";
    private static final String MESSAGE_CARD = "message";

    public TwoFaceMessageComponent(JComponent main, String message)
    {
        this(main, new JLabel(message));
    }

    public TwoFaceMessageComponent(JComponent main, JComponent messageComp)
    {
        super(new CardLayout());

        add(main, MAIN_CARD);
        JPanel messagePanel = new JPanel(new BorderLayout());
        // NORTH keeps the message at the top at its preferred height instead of stretching it over
        // the panel. Copying the message's background hides the panel behind it.
        messagePanel.add(messageComp, BorderLayout.NORTH);
        messagePanel.setBackground(messageComp.getBackground());
        add(messagePanel, MESSAGE_CARD);

        mCurrentCard = MAIN_CARD;
    }

    public void showMain()
    {
        showCard(MAIN_CARD);
    }

    public void showMessage()
    {
        showCard(MESSAGE_CARD);
    }

    private void showCard(String card)
    {
        // Reference comparison works because only the two constants are ever passed in.
        if (mCurrentCard != card)
        {
            ((CardLayout)getLayout()).show(this, card);
            mCurrentCard = card;
        }
    }
}
