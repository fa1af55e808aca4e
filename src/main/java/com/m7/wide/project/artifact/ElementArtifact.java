/*
 * Declares an abstract artifact for an element inside a document, which subclasses can locate
 * within a parsed Document.
 */
package com.m7.wide.project.artifact;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.project.WebProject;

import java.io.File;

public abstract class ElementArtifact extends LocatedArtifact
{
    public static final long serialVersionUID = 1;
    
    public ElementArtifact()
    {
        super();
    }
    
    /**
     * Forwards every argument to the LocatedArtifact constructor, because this class adds no state
     * of its own.
     */
    public ElementArtifact(String name, boolean missing, IArtifact owner, File defFile, WebProject project)
    {
        super(name, missing, owner, defFile, project);
    }

    /**
     * locate this element in the given document.
     * the default implementation returns null.
     */
    public DocumentElement locate(Document document, boolean sameContent)
    {
        return null;
    }
}
