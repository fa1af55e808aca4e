/*
 * Collects settings for a new Web Services library across a source page and a jars page that share
 * one config. The constructors clone the given config so the pages edit a private object, and an
 * optional version is handed to the source page. performFinish reads the config and the jar
 * selection, builds a WsLibrary, registers it with the config's manager under its name, and keeps
 * it for getWsLibrary.
 */
package com.m7.wide.eclipse.library;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;

import java.io.File;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;

/*
 * Base Wizard for adding a new 'Web Services Library'.
 */

public class NewWsLibraryWizard extends Wizard
{
    protected WsLibrarySourcePage mSourcePage;
    protected WsLibraryJarsPage mJarsPage;

    protected WsLibraryConfig mConfig;
    protected String                mVersion;
    protected WsLibrary               mWsLibrary;

    //--------------------------------------------------------------------------------------------------------------

    public NewWsLibraryWizard( WsLibraryConfig pConfig )
    {
        // Passes a null version to the source page.
        this( pConfig, null );
    }

    public NewWsLibraryWizard( WsLibraryConfig pConfig, String pVersion )
    {
        super();

        // The pages are given the object returned by clone(), not the caller's pConfig.
        mConfig = (WsLibraryConfig)pConfig.clone();

        mVersion = pVersion;

        setWindowTitle(
            NitroxResourceUtil.getInstance().getMessage(
				ResourceKeys.facetBaseName(),
                "library.new.title", //$NON-NLS-1$
                pConfig.getLibraryLabel() ) );

        // Requests a progress monitor area in the wizard dialog.
        setNeedsProgressMonitor( true );
    }

    //--------------------------------------------------------------------------------------------------------------

    public void setConfig( WsLibraryConfig pConfig )
    {
        // Stores the object as given, without the clone the constructor makes; pages built earlier
        // by addPages keep the old config while performFinish reads this one.
        mConfig = pConfig;
    }

    //--------------------------------------------------------------------------------------------------------------

    @Override
    public void addPages()
    {
        // Both pages are built on the same mConfig, so values set on the source page are seen by
        // the jars page and performFinish.
        mSourcePage = new WsLibrarySourcePage( mConfig, mVersion );
        addPage( mSourcePage );

        // The false flag marks the page as creating rather than editing.
        mJarsPage = new WsLibraryJarsPage( mConfig, false /*isEdit*/);
        addPage( mJarsPage );
    }

    //--------------------------------------------------------------------------------------------------------------

    public WsLibrary getWsLibrary()
    {
        // Null until performFinish has run.
        return( mWsLibrary );
    }

    //--------------------------------------------------------------------------------------------------------------

    /**
     * Called when OK button pressed. Build a Web Services Library and add it
     * to the WsLibraryManager.
     */
    public boolean performFinish()
    {
        // All fields come from the shared config except the jar list, which comes from the jars
        // page.
        String lLibraryName = mConfig.getLibraryName();
        boolean lDownloadFromBea = mConfig.isDownloadFromBea();
        File lLibraryLocation = mConfig.getLibraryLocation();
        File lLibraryLocation2 = mConfig.getLibraryLocation2();
        String lLibraryVersion = mConfig.getLibraryVersion();
        String lLibraryExactVersion = mConfig.getLibraryExactVersion();

        // build Web Services Library
        List lSelectedJars = mJarsPage.getSelectedJars();
        mWsLibrary = new WsLibrary( lLibraryName, lDownloadFromBea,
                                    lLibraryLocation, lLibraryLocation2,
                                    lLibraryVersion, 
                                    lLibraryExactVersion,lSelectedJars);

        // add library to manager
        WsLibraryManager lLibManager = mConfig.getWsLibraryManager();
        // Registered under the name from the config, which is the same name stored in mWsLibrary.
        lLibManager.addWsLibrary(lLibraryName, mWsLibrary);

        // Always returns true, so the dialog closes after the add.
        return true;
    }

    //--------------------------------------------------------------------------------------------------------------

} /* end class NewWsLibraryWizard */
