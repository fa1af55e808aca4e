/*
 * A modal JDialog that routes showing, hiding, disposing and resizing through the environment's
 * DialogManager, fetched anew on each call, so the manager can veto showing or act first; it also
 * holds one opaque object that callers set and read.
 */
package com.m7.wide.dialog;

import com.m7.wide.WideEnv;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * JDialog subclass that lets the environment's DialogManager take part in the
 * showing, hiding, and disposing of the dialog.
 */
public class WideDialog extends JDialog
{
	private Object mEnvData;
	
	public WideDialog() { super((Frame)null, true); }
	public WideDialog(String title) { super((Frame)null, title, true); }
	public WideDialog(WideDialog other, String title) { super(other, title, true); }
	
	public void show()
	{
		assert false;
		if (WideEnv.getEnv().getDialogManager().preShowDialog(this))
		{
			super.show();
		}
	}
	
	public void hide()
	{
		WideEnv.getEnv().getDialogManager().preHideDialog(this);
		super.hide();
	}
	
	/**
	 * Calls super.show and super.hide directly, not this class's overrides, so each manager hook
	 * runs once per call.
	 */
	public void setVisible(boolean b)
	{
		if (b)
		{
			if (!WideEnv.getEnv().getDialogManager().preShowDialog(this)) return;
		}
		else
		{
			WideEnv.getEnv().getDialogManager().preHideDialog(this);
		}
		if (b) super.show(); else super.hide();
	}
	
	public void dispose()
	{
		// The hook runs before the dialog's resources are released.
		WideEnv.getEnv().getDialogManager().preDisposeDialog(this);
		super.dispose();
	}
	
	public void updateSize(int width, int height)
	{
		WideEnv.getEnv().getDialogManager().updateDialogSize(this, width, height);
	}
	
	public void setEnvData(Object data)
	{
		mEnvData = data;
	}
	
	public Object getEnvData() { return mEnvData; }
}
