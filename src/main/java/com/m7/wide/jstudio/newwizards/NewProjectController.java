package com.m7.wide.jstudio.newwizards;

import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;

/**
 * Abstract controller allowing to control the behaviour of a NewProjectWizard.
 */
public abstract class NewProjectController {
    /**
     * Returns the initial default directory to choose the project directory from.
     */
    protected abstract File getNewProjectDefaultDirectory();
    
    /**
     * Must return null if locating a project at the specified location is
     * valid, otherwise return an explanatory message.
     */
    protected abstract String validateProjectLocation(String projectName, File projectDir);
    
    /**
     * Returns whether the project whose name is given exists in the controlled context.
     */
    protected abstract boolean projectExists(String projectName);
    
    /**
     * Creates and returns the project specified by the given project name, project directory,
     * list of folder mappings and a boolean indicating if a sample web app
     * should be generated.
     */
    protected abstract WebProject createProject(String projectName, File projectDir,
                                                WebAppFolderMapper.MappingInfo[] mappings,
                                                boolean generateSampleWebApp);
    
    /**
     * Deletes the project in argument and resets the context as it was before the
     * project creation.
     * If deleteFiles is true, the project files are deleted.
     */
    protected abstract void deleteProject(WebProject project, boolean deleteFiles);
}
