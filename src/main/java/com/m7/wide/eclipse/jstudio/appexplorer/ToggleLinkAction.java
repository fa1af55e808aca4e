/*
 * Provides a toolbar toggle that switches linking on or off for an AppExplorerOutlineView. The
 * constructor fills in label, description, tooltip and icon from resources and copies the part's
 * current linking state into the checked state. Each run writes the checked state back to the
 * part.
 */
package com.m7.wide.eclipse.jstudio.appexplorer;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/*
 Action to toggle part linking
 */

public class ToggleLinkAction 
    extends
        Action
{

    //------------------------------------------------------------------
    /* 
       Create a link action.
       @param part - the part we are linking to/from.
       */
    public
    ToggleLinkAction(
        AppExplorerOutlineView part
        )
    {
        super(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(),
            "ToggleLinkingAction.label"
            ));
        setDescription(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(),
            "ToggleLinkingAction.description"
            ));
        setToolTipText(NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(),
            "ToggleLinkingAction.tooltip"
            ));
        // The icon is resolved relative to ResourceKeys.baseClass, so synced.gif has to sit beside
        // that class.
        setImageDescriptor(ImageDescriptor.createFromFile(
            ResourceKeys.baseClass(),
            "synced.gif"
            ));

        mPart = part;
        setChecked(mPart.isLinkingEnabled());
    }

    //----------------------------------------------------------------------
    public void
    run()
    {
        // Reads the checked state at the moment of the click, so the part ends up matching what
        // the button shows.
        mPart.setLinkingEnabled(isChecked());
    }

    // instance variables
    AppExplorerOutlineView mPart;

}
