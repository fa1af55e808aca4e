package com.m7.wide.eclipse.jstudio.appexplorer;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/*
 Factory class to open and close an existing dependency diagram.
 */

public class DependencyViewerFactory
    implements
        IElementFactory
{

    public DependencyViewerFactory()
    {
    }

    //--------------------------------------------------------------------
    /*
      Given a memento (which can be null), return an input object which 
      will be used to create a dependency diagram.
      */
    public IAdaptable
    createElement(
        IMemento memento
        )
    {
        // The memento is not read, so every restored input is a fresh one whose project is null.
        return new DependencyViewerEditorInput();
    }

    //--------------------------------------------------------------------
    public static void
    saveState(
        IMemento memento, 
        DependencyViewerEditorInput input
        )
    {
    }
    
    //--------------------------------------------------------------------
    public static String
    getFactoryId()
    {
        // Must match the id the factory is registered under, or the workbench cannot find it when
        // restoring.
        return "com.m7.nitrox.DependencyViewerFactory";
    }

}
