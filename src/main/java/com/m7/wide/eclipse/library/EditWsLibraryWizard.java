/*
 * Edits an existing Web Services library in a wizard with a single jars page. The constructor
 * copies the library's fields into the caller's config and keeps a clone of it, which the page
 * edits. performFinish builds a new WsLibrary from the clone and the jars selected on the page. It
 * then removes the old entry by its original name from the config's manager and adds the new one
 * under the possibly edited name.
 */
package com.m7.wide.eclipse.library;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;

import java.io.File;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;

/*
 * Wizard for editing a Web Services Library.
 */

public class EditWsLibraryWizard extends Wizard
{
    /**
     * Created in addPages; performFinish reads its selected jars, so addPages must have run first.
     */
    private WsLibraryJarsPage   mJarsPage;

    /**
     * The clone made in the constructor; it feeds both the page and performFinish.
     */
    private WsLibraryConfig   mConfig;
    /**
     * Kept so performFinish can remove the library under the name it had before editing.
     */
    private WsLibrary             mOldWsLibrary;
    /**
     * Null until performFinish succeeds.
     */
    private WsLibrary             mWsLibrary;

    //--------------------------------------------------------------------------------------------------------------

    public EditWsLibraryWizard( WsLibraryConfig pConfig, WsLibrary pWsLibrary )
    {
        super();

        setWindowTitle(
            NitroxResourceUtil.getInstance().getMessage(
				ResourceKeys.facetBaseName(),
                "library.edit.title", //$NON-NLS-1$
                pConfig.getLibraryLabel() ) );

        // Initialize wizard config from our library
        pConfig.setLibraryName( pWsLibrary.getName() );
        // These setters change the caller's pConfig as well as the clone made below.
        pConfig.setLibraryVersion( pWsLibrary.getLibraryVersion() );
        pConfig.setLibraryExactVersion( pWsLibrary.getLibraryExactVersion() );
        pConfig.setLibraryLocation( pWsLibrary.getLibraryLocation() );
        pConfig.setLibraryLocation2( pWsLibrary.getLibraryLocation2() );
        pConfig.setDownloadFromBea( pWsLibrary.isBeaDownload() );
        pConfig.setLibraryJars( pWsLibrary.getLibraryJars() );

        // The page and performFinish use the object returned by clone(), not pConfig itself.
        mConfig = (WsLibraryConfig)pConfig.clone();
        mOldWsLibrary = pWsLibrary;
    }

    //--------------------------------------------------------------------------------------------------------------

    @Override
    public void addPages()
    {
        // The true flag marks the page as editing rather than creating.
        mJarsPage = new WsLibraryJarsPage( mConfig, true /*isEdit*/ );
        addPage( mJarsPage );
    }

    //--------------------------------------------------------------------------------------------------------------

    public WsLibrary getWsLibrary()
    {
        return( mWsLibrary );
    }

    /**
     * Called when OK button pressed. First remove the old library using
     * the old Web Services Library name, then add the new Web Services Library.
     */
    public boolean performFinish()
    {

        String lLibraryName = mConfig.getLibraryName();
        boolean lDownloadFromBea = mConfig.isDownloadFromBea();
        File lLibraryLocation = mConfig.getLibraryLocation();
        File lLibraryLocation2 = mConfig.getLibraryLocation2();
        String lLibraryVersion = mConfig.getLibraryVersion();
        String lLibraryExactVersion = mConfig.getLibraryExactVersion();

        // build Web Services Library
        List lSelectedJars = mJarsPage.getSelectedJars();
        // Built from the edited config values plus the page's jar selection.
        mWsLibrary = new WsLibrary( lLibraryName, lDownloadFromBea,
                                    lLibraryLocation, lLibraryLocation2,
                                    lLibraryVersion,
                                    lLibraryExactVersion,lSelectedJars);

        // remove old library
        WsLibraryManager lLibManager = mConfig.getWsLibraryManager();
        // Removal runs before the add, so when the name was not edited, the remove call does not
        // get the name the new entry was just stored under.
        lLibManager.removeWsLibrary(mOldWsLibrary.getName());

        // add edited library
        lLibManager.addWsLibrary(lLibraryName, mWsLibrary);


        // Always returns true, so the wizard closes once the manager calls return.
        return true;
    }

    //--------------------------------------------------------------------------------------------------------------

} /* end class EditWsLibraryWizard */
