package com.m7.wide.dialog;

import com.m7.swing.RowPanel;
import com.m7.util.ExceptionUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.dialog.resources.ResourceKeys;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Displays a message, optionally asking a yes/no type question
 */
public class MessageDialog extends WideDialog
{
	private int mMessageType, mOptionType;
	private JComponent mMessageComp;
	private JCheckBox mCheckBox;
	/**
	 * The result is preset in getButtonsPanel, so closing the window without a button reports the
	 * Escape choice, for example CANCEL_RESULT for OK_CANCEL.
	 */
	private int mResult;
	
	/**
	 * Possible values for messageType parameter of the constructor
	 */
	public static final int INFORMATION	= 1;
	public static final int ERROR = 2;
	public static final int WARNING = 3;
	public static final int QUESTION = 4;

	/**
	 * Possible values for optionTypes parameter of the constructor. In all the
	 * following cases, when the user selects yes/ok, the method interact()
	 * returns YES_RESULT/OK_RESULT. If the user selects no/cancel, the method
	 * interact() returns NO_RESULT/CANCEL_RESULT
	 */
	/** only an OK button */
	public static final int OK = 1;
	/** Has an OK and a CANCEL button in that order. OK is the default button */
	public static final int OK_CANCEL = 2;
	/** Same as OK_CANCEL but CANCEL is default */
	public static final int CANCEL_OK = 3;
	/** Has a YES and a NO button in that order. YES is the default button */
	public static final int YES_NO = 4;
	/** Same as YES_NO but NO is default */
	public static final int NO_YES = 5;
	/** Has a YES, NO, and CANCEL button in that order. YES is default */
	public static final int YES_NO_CANCEL = 6;
	/** Has a NO, YES, and CANCEL button in that order. NO is default */
	public static final int NO_YES_CANCEL = 7;

	/**
	 * Values returned from the interact() method.
	 */
	public static final int OK_RESULT = 100;
	public static final int CANCEL_RESULT = 101;
	public static final int YES_RESULT = 102;
	public static final int NO_RESULT = 103;

	public MessageDialog(int messageType, int optionType, String message)
	{
		// The empty title is replaced in init() by one chosen from the message type.
		super("");
		mMessageType = messageType;
		mOptionType = optionType;
		mMessageComp = SwingUtil.createTextAreaLabel(message, 50);
	}

	public MessageDialog(int messageType, int optionType, JComponent messageComp)
	{
		super("");
		mMessageType = messageType;
		mOptionType = optionType;
		mMessageComp = messageComp;
	}
	
	/**
	 * Adds a checkbox with the given label
	 */
	public void addCheckbox(String label)
	{
		// This must be called before interact(), because the layout is built only there.
		mCheckBox = new JCheckBox(label);
	}
	
	/**
	 * Returns true if the added checkbox is checked, false otherwise
	 */
	public boolean getCheckboxValue()
	{
		// This throws NullPointerException if addCheckbox was never called.
		return mCheckBox.isSelected();
	}

	/**
	 * @return one of OK_RESULT, CANCEL_RESULT, YES_RESULT, or NO_RESULT
	 */
	public int interact()
	{
		// Layout is built here rather than in the constructor, so a checkbox added after
		// construction is included.
		init();
		// The dialog is modal, so this blocks until a button or the close box disposes it. If the
		// manager vetoes showing, it returns at once with the preset result.
		setVisible(true);
		return mResult;
	}
	
	/**
	 * This blocks until the user dismisses the dialog.
	 */
	public static void showError(String error)
	{
		MessageDialog msgDlg = new MessageDialog(MessageDialog.ERROR,
			MessageDialog.OK, error);
		msgDlg.interact();
	}
	
	public static void showError(Throwable ex)
	{
		showError(ExceptionUtil.getExceptionMessage(ex));
	}
	
	public static void showInfo(String error)
	{
		MessageDialog msgDlg = new MessageDialog(MessageDialog.INFORMATION,
			MessageDialog.OK, error);
		msgDlg.interact();
	}

	private void init()
	{
		setDefaultTitle();
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout(10, 10));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		setLocationRelativeTo(null);
		
		// The 10-pixel horizontal gap separates the icon from the message.
		JPanel messagePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		messagePanel.add(new JLabel(getIcon()));
		messagePanel.add(mMessageComp);
		
		// With a checkbox, the message row and checkbox are wrapped in a RowPanel, which then
		// replaces messagePanel for the border and layout below.
		if (mCheckBox != null)
		{
			RowPanel rp = new RowPanel();
			rp.add(messagePanel);
			rp.addWithInsets(mCheckBox, new Insets(20, 12, 0, 0));
			messagePanel = rp;
		}
		// The border is set after any wrapping, so it lands on the outermost panel.
		messagePanel.setBorder(new EmptyBorder(10, 10, 0, 10));
		contentPane.add(messagePanel, BorderLayout.CENTER);
		
		JPanel optionsPanel = getButtonsPanel();
		optionsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPane.add(optionsPanel, BorderLayout.SOUTH);

		pack();
	}

	private void setDefaultTitle()
	{
		String rsrcKey = null;
		switch (mMessageType)
		{
			case INFORMATION:
				rsrcKey = "dialog.message.information";
				break;
			case ERROR:
				rsrcKey = "dialog.message.error";
				break;
			case WARNING:
				rsrcKey = "dialog.message.warning";
				break;
			case QUESTION:
				rsrcKey = "dialog.message.question";
				break;
			default:
				// The message type must be one of INFORMATION through QUESTION (1 to 4).
				assert false;
				break;
		}

		setTitle(CoreResourceUtil.getInstance().getMessage(
			ResourceKeys.baseName(), rsrcKey));
	}

	private JPanel getButtonsPanel()
	{
		final JButton okButton = new JButton(
			CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
			"dialog.message.ok"));

		okButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dispose();
					mResult = OK_RESULT;
				}
			}
		);

		final JButton cancelButton = new JButton(
			CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
			"dialog.message.cancel"));

		cancelButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dispose();
					mResult = CANCEL_RESULT;
				}
			}
		);

		final JButton yesButton = new JButton(
			CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
			"dialog.message.yes"));

		yesButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dispose();
					mResult = YES_RESULT;
				}
			}
		);

		final JButton noButton = new JButton(
			CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
			"dialog.message.no"));

		noButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dispose();
					mResult = NO_RESULT;
				}
			}
		);

		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		JButton defaultButton = null, escapeButton = null;

		// Each option type fixes the button order, the result if the window is closed without a
		// button, the Escape button and the Enter default.
		switch (mOptionType)
		{
			case OK:
				buttonsPanel.add(okButton);
				// With OK only, closing the window or pressing Escape still reports OK_RESULT.
				mResult = OK_RESULT;
				escapeButton = okButton;
				defaultButton = okButton;
				break;
			case OK_CANCEL:
				buttonsPanel.add(okButton);
				buttonsPanel.add(cancelButton);
				mResult = CANCEL_RESULT;
				escapeButton = cancelButton;
				defaultButton = okButton;
				break;
			case CANCEL_OK:
				buttonsPanel.add(cancelButton);
				buttonsPanel.add(okButton);
				mResult = CANCEL_RESULT;
				escapeButton = cancelButton;
				defaultButton = cancelButton;
				break;
			case YES_NO:
				buttonsPanel.add(yesButton);
				buttonsPanel.add(noButton);
				mResult = NO_RESULT;
				escapeButton = noButton;
				defaultButton = yesButton;
				break;
			case NO_YES:
				buttonsPanel.add(noButton);
				buttonsPanel.add(yesButton);
				mResult = NO_RESULT;
				escapeButton = noButton;
				defaultButton = noButton;
				break;
			case YES_NO_CANCEL:
				buttonsPanel.add(yesButton);
				buttonsPanel.add(noButton);
				buttonsPanel.add(cancelButton);
				mResult = CANCEL_RESULT;
				escapeButton = cancelButton;
				defaultButton = yesButton;
				break;
			case NO_YES_CANCEL:
				buttonsPanel.add(noButton);
				buttonsPanel.add(yesButton);
				buttonsPanel.add(cancelButton);
				mResult = CANCEL_RESULT;
				escapeButton = cancelButton;
				defaultButton = noButton;
				break;
			default:
				// The option type must be one of OK through NO_YES_CANCEL (1 to 7); otherwise no
				// button is added and escapeButton stays null.
				assert false;
				break;
		}
		
		// pressing Escape anywhere in the dialog clicks the escape button
		final JButton finalEscapeButton = escapeButton;
		ActionListener escapeListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// doClick runs that button's listener, so Escape disposes the dialog and records
				// that button's result.
				finalEscapeButton.doClick();
			}
		};

		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		buttonsPanel.registerKeyboardAction(escapeListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter activates this button when no other component consumes it.
		getRootPane().setDefaultButton(defaultButton);

		return buttonsPanel;
	}

	private Icon getIcon()
	{
		String iconKey = null;

		switch (mMessageType)
		{
			case INFORMATION:
				iconKey = "OptionPane.informationIcon";
				break;
			case ERROR:
				iconKey = "OptionPane.errorIcon";
				break;
			case WARNING:
				iconKey = "OptionPane.warningIcon";
				break;
			case QUESTION:
				iconKey = "OptionPane.questionIcon";
				break;
			default:
				assert false;
				break;
		}

		// Icons come from the installed look and feel's option-pane defaults.
		return UIManager.getIcon(iconKey);
	}
}
