package com.m7.wide.action;

import java.net.URL;

/**
	Represents an "action" in the WIDE UI, ala Java's Action interface. In
	WIDE, actions are what UI elements get tied to, such as menu items,
	toolbar buttons, etc.

	@see ActionManager
*/
public abstract class WideAction {

	/**
	 * New actions start enabled and unchecked.
	 */
	public WideAction (String id, String name) {
		mId = id;
		mName = name;
		mFlags = ENABLED;
	}

	public String getId () {
		return mId;
	}

	public String getName () {
		return mName;
	}

	public void setName (String name) {
		mName = name;
	}

	public URL getImageUrl () {
		return mImageUrl;
	}

	public void setImageUrl (URL url) {
		mImageUrl = url;
	}

	/**
		Returns a description for the action (i.e. a longer, more detailed
		explanation of what the action does). Subclasses can optionally return
		a context specific description for this method.
	*/
	public String getDescription (Object contextObj) {
		// Actions without descriptions return null rather than an empty string.
		return null;
	}

	public boolean isEnabled () {
		return (mFlags & ENABLED) != 0;
	}

	public void setEnabled (boolean isEnabled) {
		if (isEnabled) {
			mFlags |= ENABLED;
		} else {
			mFlags &= ~ENABLED;
		}
	}

	/**
		Returns true if the action can be represented as a checkbox, which mainly
		affects how menu items for this action are created.
	*/
	public boolean isAsCheckBox () {
		return false;
	}

	public boolean isChecked () {
		return (mFlags & CHECKED) != 0;
	}

	/**
	 * Only for checkbox actions; isAsCheckBox returns false unless a subclass overrides it.
	 */
	public void setChecked (boolean isChecked) {
		assert isAsCheckBox();
		if (isChecked) {
			mFlags |= CHECKED;
		} else {
			mFlags &= ~CHECKED;
		}
	}

	public String getScope () {
		return mScope;
	}

	public void setScope (String scope) {
		mScope = scope;
	}

	/**
	 * Called by Swing menu items with the context object given when the item was built.
	 */
	protected abstract void genericRun (Object contextObj);

	protected abstract void genericComputeState (Object contextObj);

	//--------------------------------------------------------------------------
	// Private stuff
	//--------------------------------------------------------------------------

	private String mId;
	private String mName;
	private URL mImageUrl;
	private String mScope;
	/**
	 * Bit set of ENABLED and CHECKED.
	 */
	private byte mFlags;

	private static final byte ENABLED = 1;
	private static final byte CHECKED = 2;
}
