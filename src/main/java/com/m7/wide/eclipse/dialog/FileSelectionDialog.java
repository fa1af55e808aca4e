/*
 * A workbench element tree selection dialog with two additions. setChooseFolder installs a viewer
 * filter that hides files, and a showAll flag is fixed at construction. This class only stores
 * that flag, for callers to read through isShowAll.
 */
package com.m7.wide.eclipse.dialog;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

/**
 * Tree dialog choosing a workspace file or, in folder mode, a folder.
 */
public class FileSelectionDialog extends ElementTreeSelectionDialog
{
    private boolean mShowAll;

    /**
     * @param showAll true to show every file, whatever the chooser's file filter accepts
     */
    public FileSelectionDialog(Shell parent, ILabelProvider labelProvider, ITreeContentProvider contentProvider,
            boolean showAll)
    {
        super(parent, labelProvider, contentProvider);
        mShowAll = showAll;
    }

    /** In folder mode the tree holds no files. */
    public void setChooseFolder(boolean chooseFolder)
    {
        // Passing false adds nothing and removes no filter added before, while each true call adds
        // one more filter.
        if (chooseFolder)
        {
            addFilter(new ViewerFilter()
            {
                public boolean select(Viewer viewer, Object parentElement, Object element)
                {
                    // Rejects IFile elements alone, so projects, folders and any other element
                    // types stay in the tree.
                    return !(element instanceof IFile);
                }
            });
        }
    }

    public boolean isShowAll()
    {
        return mShowAll;
    }
}
