/*
 * Shows, on a diagram link, how many references lead from one artifact to a target, and turns that
 * number into a menu of those references. Hovering within five pixels of the text sets a hand
 * cursor, and clicking there builds a popup. Each item shows a reference's tag text, read from the
 * artifact's definition file, and in an ArtifactView opens that location in the reference viewer.
 * When the environment can list references and there are more than three, only the first three
 * appear, followed by a "Show all" item that hands the artifact, target and direction to the
 * environment.
 */
package com.m7.wide.jstudio.diagram;

import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.Marker;
import com.m7.wide.WideEnv;
import com.m7.wide.jstudio.util.FontPreferences;
import com.m7.wide.project.artifact.ArtifactRefLocation;
import com.m7.wide.project.artifact.IArtifact;
import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoText;
import com.nwoods.jgo.JGoView;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class ArtifactLinkLabel extends JGoArea

{

	/**
	 * Shared by all labels and loaded on first use in a menu.
	 */
	private static ImageIcon sLinkIcon;

	private DiagramView mView;

	/**
	 * Holds ArtifactRefLocation entries; its size is the displayed count, and it must not be null.
	 */
	Collection mRefs;

	JGoText mText;

	IArtifact mArtifact;

	IArtifact mTarget;

	boolean mSrcToDest; // reference direction

	private static final String MENU_IMAGE_NAME = "view_menu.gif";

	ArtifactLinkLabel(DiagramView view,

			IArtifact reference,

			Collection refs,

			boolean srcToDest,

			IArtifact target)

	{

		mView = view;

		mSrcToDest = srcToDest;

		mArtifact = reference;

		mTarget = target;

		// While initializing, layoutChildren returns at once, so the text is positioned only by
		// the explicit call at the end of the constructor.
		setInitializing(true);

		mRefs = refs;

		mText = new JGoText();

		mText.setText(String.valueOf(refs.size()));

		mText.setAutoResize(false);

		mText.setSelectable(false);

		mText.setFaceName(FontPreferences.getFontName("diagram"));

		// One point smaller than the diagram font preference, for example 11 when the preference
		// is 12.
		mText.setFontSize(FontPreferences.getFontSize("diagram")-1);

		mText.setTextColor(Color.BLUE);

		mText.setMultiline(false);

		mText.setDraggable(false);

		mText.setEditable(false);

		mText.setAlignment(2);

		addObjectAtTail(mText);

		setInitializing(false);

		setSelectable(false);

		setResizable(false);

		setDraggable(false);

		layoutChildren(null);

	}

	/**

	 * Places the reference count text at a fixed left offset.

	 */ 

	public void layoutChildren(JGoObject childchanged)

	{

		if (isInitializing()) return;

		mText.setLeft(2);

	}


	/** 

	 * @see com.nwoods.jgo.JGoObject#doMouseClick(int, java.awt.Point, java.awt.Point, com.nwoods.jgo.JGoView) 

	 */

	public boolean doMouseClick(int modifiers,

			Point dc,

			Point vc,

			JGoView view)

	{

		// this is to allow a little bit of "slop" when

		// clicking on the label 

		Rectangle textRect = 

				new Rectangle(mText.getBoundingRect());

		// Grows the hit area by five pixels on every side: a text box at x 20 with width 12
		// accepts clicks from x 15 to x 37.
		textRect.x -= 5;

		textRect.y -= 5;

		textRect.width += 10;

		textRect.height += 10;

		if (textRect.contains(dc))

		{

			JPopupMenu popupMenu = new JPopupMenu();

			addMenusItems(popupMenu);

			SwingUtil.showPopupMenu(popupMenu, view, 

					vc.x + 10, vc.y); // adjust so popup is at view point

			return true;

		}

		// Clicks outside the enlarged area fall through to the default handling.
		return super.doMouseClick(modifiers, dc, vc, view);

	}


	/** 

	 * Allow for a little "slop" around the text to allow the 

	 * mouse cursor to change

	 * @see com.nwoods.jgo.JGoObject#doUncapturedMouseMove(int, java.awt.Point, java.awt.Point, com.nwoods.jgo.JGoView) 

	 */

	public boolean doUncapturedMouseMove(int flags,

			Point dc,

			Point vc,

			JGoView view)

	{

		Rectangle textRect = 

				new Rectangle(mText.getBoundingRect());

		textRect.x -= 5;

		textRect.y -= 5;

		textRect.width += 10;

		textRect.height += 10;

		if (textRect.contains(dc))

		{

			view.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			return true;

		}

		// Outside the area the cursor is left as it is and the move is not consumed.
		return false;

	}


	/**

	 * Adds a menu item per reference location, and a "show all" item

	 * when there are more than three references.

	 */

	private void addMenusItems(JPopupMenu popupMenu)

	{

		// With three or fewer references, or when the environment cannot list them, every
		// reference gets its own item.
		boolean showRefsMenu 

		= WideEnv.getEnv().canShowArtifactReferences() && mRefs.size() > 3;

		Iterator iter = mRefs.iterator();

		int count = 0;

		File file = mArtifact.getDefinitionFile();

		byte[] ba;

		try

		{

			ba = FileUtil.readFile(file);

		}

		catch (IOException e)

		{

			// If the definition file cannot be read, the menu gets no items at all.
			LogMgr.getUnhandledExceptionLogger().error(e);

			return;

		}

		String fileText = new String(ba);

		while (iter.hasNext())

		{

			// The counter rises before the entry is read, so with the show-all item the loop stops
			// on the fourth entry: five references give three items, a separator and "Show all
			// (5)".
			count++;

			if (showRefsMenu && count > 3)

			{

				break;

			}

			final ArtifactRefLocation loc 

			= (ArtifactRefLocation)iter.next();

			Marker marker = new Marker();

			marker.setApplicationType("com.m7.webapp.generic");

			marker.setLocatorName("simple");

			String tagText = 

					ArtifactRefLocation.getTagText(mArtifact, fileText, loc);

			// Whitespace is collapsed and the label is cut to 80 characters, so a tag spanning
			// several lines reads as a single label.
			tagText = StringUtil.collapseWhiteSpaces(tagText);

			AbstractAction action = new AbstractAction(

					StringUtil.truncate(tagText, 80))

			{

				public void actionPerformed(ActionEvent e)

				{

					// In any other kind of view the item does nothing.
					if (mView instanceof ArtifactView)

					{

						((ArtifactView) mView)

						.getRefViewer()

						.showInfo(file, loc.getOffset(), loc.getLength());

					}

				}

			};

			JMenuItem item = new JMenuItem(action);

			if (sLinkIcon == null)

			{

				sLinkIcon = new ImageIcon(DiagramUtil.getImage(

						mView, "link_obj.gif"));

			}

			item.setIcon(sLinkIcon);

			popupMenu.add(item);

		}

		if (showRefsMenu)

		{

			popupMenu.addSeparator();

			String str = "Show all ("+mRefs.size()+") references from " + 

					mArtifact.getDisplayName() + " to " + 

					mTarget.getDisplayName();

			AbstractAction action = new AbstractAction(str)

			{

				public void actionPerformed(ActionEvent e)

				{

					WideEnv.getEnv().showArtifactReferences(

							mArtifact,

							mTarget,

							mSrcToDest);

				}

			};

			popupMenu.add(new JMenuItem(action));

		}

	}

	/** 

	 * @see com.nwoods.jgo.JGoObject#gainedSelection() 

	 */

	protected void gainedSelection(JGoSelection selection)

	{

	}

}
