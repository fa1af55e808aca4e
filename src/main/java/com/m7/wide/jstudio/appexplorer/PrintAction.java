/*
 * A Swing action labeled with the "print.view" resource message; when fired, it prints the JGo
 * view given at construction through JGoViewPrinter.
 */
package com.m7.wide.jstudio.appexplorer;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.util.JGoViewPrinter;
import com.nwoods.jgo.JGoView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class PrintAction extends AbstractAction
{
	JGoView mView;
	public PrintAction(JGoView view)
	{
		super(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "print.view"), null);
		mView = view;
	}


	public void actionPerformed(ActionEvent e)
	{
		JGoViewPrinter.printJGoView(mView);
	}
}
