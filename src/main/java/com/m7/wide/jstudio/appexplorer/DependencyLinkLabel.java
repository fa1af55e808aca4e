/*
 * A fixed, non-selectable label on a dependency link that shows how many reference locations the
 * link carries. Hovering within 5 pixels of the count sets a hand cursor, and clicking there opens
 * a popup menu. The menu reads the referencing artifact's definition file once and adds one item
 * per reference, showing that reference's collapsed, truncated tag text. When the environment can
 * show references elsewhere and there are many, the list is cut short and ends with an entry that
 * opens all references between the two artifacts.
 */
package com.m7.wide.jstudio.appexplorer;

import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.Marker;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.jstudio.diagram.DiagramView;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.util.FontPreferences;
import com.m7.wide.project.artifact.ArtifactRefLocation;
import com.m7.wide.project.artifact.IArtifact;
import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoText;
import com.nwoods.jgo.JGoView;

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

class DependencyLinkLabel extends JGoArea
{
    JGoText mText;
    Collection mRefs;
    IArtifact mArtifact;
    private final ArtifactXaminerView mView;
    IArtifact mTarget;
    /**
     * Passed unchanged to the show-all-references request to give its direction.
     */
    boolean mSrcToDest;
    
    DependencyLinkLabel (ArtifactXaminerView view, IArtifact reference, Collection refs, boolean srcToDest, IArtifact target)
    {
        mView = view;
        mSrcToDest = srcToDest;
        mArtifact = reference;
        mTarget = target;

        // While initializing, layoutChildren returns early as the text child is added; the
        // explicit layoutChildren call at the end then places it.
        setInitializing (true);

        mRefs = refs;
         
        mText = new JGoText();
        mText.setText(String.valueOf(refs.size()));
        mText.setAutoResize(false);
        mText.setSelectable (false);
        mText.setFaceName (FontPreferences.getFontName("diagram"));
        mText.setFontSize (FontPreferences.getFontSize("diagram")-1);
        mText.setTextColor(DiagramView.LINK_PEN.getColor());
        
        mText.setMultiline(false);
        mText.setDraggable(false);
        mText.setEditable(false);
        mText.setAlignment (2);

        addObjectAtTail (mText);
        setInitializing (false);

        setSelectable (false);
        setResizable (false);
        setDraggable (false);

        layoutChildren (null);
    }
    
    public void layoutChildren (JGoObject childchanged)
    {
        if (isInitializing())
            return;
            
        // Sets the text's left edge to a fixed x of 2 instead of computing it from this area's
        // bounds.
        mText.setLeft(2);
    }
    
	public boolean doMouseClick(int modifiers, Point dc, Point vc, JGoView view)
	{
		// The hit box is the text bounds grown by 5 pixels on each side. For example, 20x12 text
		// at (100,50) accepts points from (95,45) up to (125,67). Hover uses the same box.
		Rectangle textRect = new Rectangle(mText.getBoundingRect());
		textRect.x -= 5;
		textRect.y -= 5;
		textRect.width += 10;
		textRect.height += 10;
		if(textRect.contains(dc))
		{
			JPopupMenu popupMenu = new JPopupMenu();
	          
        	addMenusItems(popupMenu);
        	// The menu opens 10 pixels right of the click, in view coordinates.
        	SwingUtil.showPopupMenu(popupMenu, view, vc.x+10, vc.y);
            return true;
        }
		// Clicks outside the hit box fall through to the inherited handling.
		return super.doMouseClick(modifiers, dc, vc, view);
	}
	
    public boolean doUncapturedMouseMove(int flags, Point dc, Point vc, JGoView view)
    {
    	Rectangle textRect = new Rectangle(mText.getBoundingRect());
		textRect.x -= 5;
		textRect.y -= 5;
		textRect.width += 10;
		textRect.height += 10;
		
		if (textRect.contains(dc))
        { 
			view.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return true;
        }
        // Returns false outside the box, so the move is not reported as handled.
        return false;
    }
    
    private void addMenusItems (JPopupMenu popupMenu)
    {
		// The show-all entry appears only when the environment supports it and there are more than
		// 3 references; in that case only the first 3 get items. For example, 5 references give 3
		// items plus "Show all (5)". With 3 or fewer, every reference gets an item.
		boolean showRefsMenu = WideEnv.getEnv().canShowArtifactReferences() && mRefs.size() > 3;
        Iterator iter = mRefs.iterator();
        int count = 0;
		File file = mArtifact.getDefinitionFile();
		byte[] bytes;
		try 
		{
			// A read failure is logged and returns before any item is added, so the caller shows
			// an empty popup.
			bytes = FileUtil.readFile(file);
		} catch (IOException e) 
		{
			LogMgr.getUnhandledExceptionLogger().error(e);
			return;
		}
		// Decoded with the platform default charset; the same text is passed to getTagText for
		// every location.
		String fileText = new String (bytes);

        while (iter.hasNext())
        {
            count++;
            // count is raised before the check, so the loop stops on the fourth reference.
            if (showRefsMenu && count > 3)
                break;

            final ArtifactRefLocation loc = (ArtifactRefLocation)iter.next();
            
            Marker marker = new Marker();
			marker.setApplicationType ("com.m7.webapp.generic");
			marker.setLocatorName ("simple");
            
            String tagText = ArtifactRefLocation.getTagText(mArtifact, fileText, loc);
			tagText = StringUtil.collapseWhiteSpaces(tagText);
            AbstractAction action = new AbstractAction(StringUtil.truncate(tagText, 80))
            {
                public void actionPerformed (ActionEvent e)
                {
					// Opens the reference viewer at this location's offset and length within the
					// definition file.
					mView.getRefViewer().showInfo (file, loc.getOffset(), loc.getLength());
                }
            };
            JMenuItem item = new JMenuItem(action);
			// The link icon is built on first use and kept in a static field on XaminerView for
			// later menus.
			if (XaminerView.sLinkIcon == null)
				XaminerView.sLinkIcon = new ImageIcon (ImageCache.getImage(null, "link_obj.gif", ResourceKeys.baseClass()));
            item.setIcon (XaminerView.sLinkIcon);
            popupMenu.add(item);
        }
        
        if (showRefsMenu)
        {
            popupMenu.addSeparator();
            String label = "Show all (" + mRefs.size() + ") references from " + mArtifact.getDisplayName() + " to " + mTarget.getDisplayName();
            AbstractAction action = new AbstractAction(label)
            {
                public void actionPerformed (ActionEvent e)
                {
                    WideEnv.getEnv().showArtifactReferences(mArtifact, mTarget, mSrcToDest);
                }
            };   
            popupMenu.add(new JMenuItem(action));
        }
    }

    protected void gainedSelection (JGoSelection selection)    
    {
    }

}
