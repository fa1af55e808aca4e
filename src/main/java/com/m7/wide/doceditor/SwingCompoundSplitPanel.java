/*
 * Shows the root components of two editor panes one above the other in a vertical Swing split
 * pane. setPanes only records the two components. installPanes puts them into empty slots and
 * places the divider once. setShowContainer hides either side by emptying its slot, and
 * switchPanes swaps their places.
 */
package com.m7.wide.doceditor;

import java.awt.Component;

import javax.swing.JSplitPane;

public class SwingCompoundSplitPanel extends JSplitPane implements CompoundSplitPanel
{
	public SwingCompoundSplitPanel(CompoundPane pane, Object container)
	{
		super(JSplitPane.VERTICAL_SPLIT);
	}

	// <CompoundSplitPanel implementation>
	// ----------------------------------------------------------

	public void setPanes(EditorPane topPane, EditorPane bottomPane)
	{
		assert topPane.getRootComponent() instanceof Component
			&& bottomPane.getRootComponent() instanceof Component;

		// Only stored here; nothing appears in the split until installPanes or setShowContainer
		// runs.
		mTopComponent = (Component)topPane.getRootComponent();
		mBottomComponent = (Component)bottomPane.getRootComponent();
	}

	public void switchPanes()
	{
		int oldLoc = getDividerLocation();
		setTopComponent(null);
		setBottomComponent(null);

		setTopComponent(mBottomComponent);
		setBottomComponent(mTopComponent);

		// The fields are swapped too, so later installPanes and setShowContainer calls keep the
		// new order.
		Component temp = mBottomComponent;
		mBottomComponent = mTopComponent;
		mTopComponent = temp;

		// Keeps the divider at the pixel location it had before the swap.
		setDividerLocation(oldLoc);
	}

	public Object getTopContainer()
	{
		return null;
	}

	public Object getBottomContainer()
	{
		return null;
	}

	public void installPanes()
	{
		// Fills only empty slots, leaving an already installed component in place.
		if (getTopComponent() == null)
		{
			setTopComponent(mTopComponent);
		}

		if (getBottomComponent() == null)
		{
			setBottomComponent(mBottomComponent);
		}

		if (!mIsDividerInitialised)
		{
			// give the divider an initial position the first time only
			setDividerLocation(400);
		}
		mIsDividerInitialised = true;
	}

	/**
	 * SHOW_TOP_ONLY shows only the top pane, SHOW_BOTTOM_ONLY only the bottom, and any other value shows both.
	 */
	public void setShowContainer(int type)
	{
		switch (type)
		{
			case SHOW_TOP_ONLY:
			{
				setTopComponent(mTopComponent);
				setBottomComponent(null);
				break;
			}

			case SHOW_BOTTOM_ONLY:
			{
				setTopComponent(null);
				setBottomComponent(mBottomComponent);
				break;
			}

			default:
			{
				setTopComponent(mTopComponent);
				setBottomComponent(mBottomComponent);
				break;
			}
		}
	}

	// </CompoundSplitPanel implementation>

	private Component mTopComponent;
	private Component mBottomComponent;
	private boolean mIsDividerInitialised;
}
