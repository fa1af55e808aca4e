package com.m7.wide.eclipse.jstudio.appexplorer.search;

import org.eclipse.search.internal.ui.text.FileSearchPage;

/*
 The search page of the search dialog.
 */

public class ArtifactReferenceSearchPage
    extends
        FileSearchPage
{

    //--------------------------------------------------------------------
    public 
    ArtifactReferenceSearchPage()
    {
    }
}
