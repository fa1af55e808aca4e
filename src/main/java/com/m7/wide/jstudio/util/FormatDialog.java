/*
 * Edits a date or number format pattern in an editable combo box and previews the result. Choosing
 * or typing a pattern, or calling setFormat, runs updateSample. updateSample formats the current
 * date (for DATE) or 1234.5 (for any other type) with the pattern, and shows either the result or
 * the error message of a rejected pattern. getFormat gives the trimmed pattern, or null when it is
 * blank.
 */
package com.m7.wide.jstudio.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Lets the user type or pick a format pattern, of dates (type DATE) or numbers (type NUMBER),
 * and shows a sample formatted with it.
 */
public class FormatDialog extends OkDialog
{
    public static final int NUMBER = 0;
    public static final int DATE = 1;

    private int mType;
    private JComboBox mPatternBox;
    private JLabel mSample = new JLabel(" ");

    public FormatDialog(String title, int type)
    {
        super(title);
        mType = type;

        // Any type other than DATE gets the number patterns.
        mPatternBox = new JComboBox(type == DATE ? DATE_PATTERNS : NUMBER_PATTERNS);
        mPatternBox.setEditable(true);
        // The box starts with no pattern, so getFormat returns null until one is chosen, typed or
        // set.
        mPatternBox.setSelectedItem(null);
        // An editable combo box fires on choosing an item and on Enter in its editor, so typed
        // patterns are previewed too.
        mPatternBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateSample();
            }
        });

        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.add(mPatternBox, BorderLayout.NORTH);
        panel.add(mSample, BorderLayout.CENTER);
        addCenter(panel);
        pack();
    }

    public void setFormat(String format)
    {
        mPatternBox.setSelectedItem(format);
        updateSample();
    }

    /**
     * Returns the pattern, or null when none was given.
     */
    public String getFormat()
    {
        Object item = mPatternBox.getSelectedItem();
        String format = (item == null) ? null : item.toString().trim();
        // For example, "  " gives null and " 0.00 " gives "0.00".
        return (format == null || format.length() == 0) ? null : format;
    }

    private void updateSample()
    {
        String pattern = getFormat();
        String sample = " ";
        if (pattern != null)
        {
            try
            {
                // Any type other than DATE is treated as a number pattern here as well.
                Format format = (mType == DATE) ? (Format)new SimpleDateFormat(pattern)
                                                : (Format)new DecimalFormat(pattern);
                // For example, in an English locale "#,##0.00" shows "1,234.50" and "0%" shows
                // "123450%".
                sample = format.format(mType == DATE ? (Object)new Date()
                                                     : (Object)new Double(1234.5));
            }
            catch (IllegalArgumentException ex)
            {
                // A bad pattern, such as "yyyy-qq" for dates, is rejected by the format's
                // constructor, and the message is shown in place of a sample.
                sample = ex.getMessage();
            }
        }
        mSample.setText(sample);
    }

    private static final String[] DATE_PATTERNS = {
        "yyyy-MM-dd", "MM/dd/yyyy", "dd.MM.yyyy", "MMM d, yyyy", "EEEE, MMMM d, yyyy",
        "HH:mm", "h:mm a", "yyyy-MM-dd HH:mm:ss"
    };

    private static final String[] NUMBER_PATTERNS = {
        "#,##0", "#,##0.00", "0.###", "0%", "\u00a4#,##0.00"
    };
}
