package com.m7.wide.javasrc;

import com.m7.wide.project.WebProject;

/**
 * Base for all modifiers of the Java source files.
 */
public class JavaSrcModifier
{
    //
    // Data
    //

    /** Project that the modifications will work on. */
    private WebProject mProject;

    //
    // Constructor
    //

    public JavaSrcModifier(WebProject project)
    {
        // Set only here and never replaced; subclasses reach the project through getProject.
        mProject = project;
    }

    //
    // Public
    //

    public WebProject getProject()
    {
        return mProject;
    }
}
