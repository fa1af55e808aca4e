/*
 * Prints a graph view through the standard Java printing API. The view itself is the Printable, so
 * it decides how its contents fall onto pages. A printer error is shown in an error dialog over
 * the view instead of being thrown.
 */
package com.m7.wide.jstudio.util;

import com.nwoods.jgo.JGoView;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;

/**
 * Prints a graph view: the view is handed to a printer job as its printable, and its pages go to
 * the printer the user picks in the print dialog. A cancelled dialog prints nothing.
 */
public class JGoViewPrinter
{
	private JGoViewPrinter() {}

	public static void printJGoView(JGoView view)
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(view);
		// printDialog returns false when the user cancels.
		if (!job.printDialog())
			return;
		try
		{
			job.print();
		}
		catch (PrinterException e)
		{
			JOptionPane.showMessageDialog(view, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
		}
	}
}
