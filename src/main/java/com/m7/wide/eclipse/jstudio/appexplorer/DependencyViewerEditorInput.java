/*
 * Describes the dependency viewer's editor input: it always reports itself as existing, takes its
 * name and tooltip from the resource bundle under fixed keys, and returns no image, persistable or
 * adapter. For saving and restoring it defers to DependencyViewerFactory, reporting that factory's
 * id and passing itself to the factory's static saveState. The factory's createElement builds a
 * fresh input with no arguments. The project is held in a package-visible field and read through
 * getProject.
 */
package com.m7.wide.eclipse.jstudio.appexplorer;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.project.WebProject;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/*
 The input for a dependency viewer, which is the application itself.
 */

public class DependencyViewerEditorInput 
    implements 
        IEditorInput,
        IPersistableElement
{

    //------------------------------------------------------------------
    public 
    DependencyViewerEditorInput() 
    {
    }

    //------------------------------------------------------------------
    public boolean
    exists()
    {
        return true;
    }

    //------------------------------------------------------------------
    public ImageDescriptor
    getImageDescriptor()
    {
        return null;
    }

    //------------------------------------------------------------------
    public String
    getName()
    {
        // Looked up on each call, so the title follows whatever the resource bundle currently
        // holds for the key.
        return NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(),
            "app.dependency.title");
    }

    //------------------------------------------------------------------
    public String
    getToolTipText()
    {
        return NitroxResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(),
            "app.dependency.tooltip");
    }

    //------------------------------------------------------------------
    public WebProject
    getProject() {
        return mProject;
    }

    //--------------------------------------------------------------------
    public IPersistableElement 
    getPersistable() 
    {
        return null;
    }

    //--------------------------------------------------------------------
    public Object 
    getAdapter(
        Class adapter
        )
    {
        return null;
    }

    // IPersistableElement implementation
    
    //--------------------------------------------------------------------
    public String
    getFactoryId() 
    {
        // The id must match the one the factory reports, so reading it from
        // DependencyViewerFactory keeps the two in step.
        return DependencyViewerFactory.getFactoryId();
    }
    
    //------------------------------------------------------------------
    public void 
    saveState(IMemento memento) 
    {
        // Saving is kept beside restoring in the factory; its createElement ignores the memento,
        // so restoring does not depend on anything written here.
        DependencyViewerFactory.saveState(memento, this);
    }

    // instance variables
    WebProject mProject;

}
