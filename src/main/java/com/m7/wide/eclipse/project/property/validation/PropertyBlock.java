package com.m7.wide.eclipse.project.property.validation;

import com.m7.wide.project.WebProject;

import java.net.URL;

import javax.swing.JComponent;

/**
 * An interface for creating property pages/blocks.
 */
public interface PropertyBlock
{
	/**
	 * Initializes the property block
	 */
	void initialize( WebProject project );

    /**
     * The name of the property block, i.e. its tab name
     */
    String getDisplayName();

    /**
     * Url to an image that identifies the property block, i.e. a tab icon
     */
    URL getImageUrl();

    /**
     * Whenever modifications are applied, this method is used to determine if
     * the associated project's artifacts must be rebuilt.
     */
    boolean rebuildProject();

    /**
     * Returns the GUI component associated with the property
     */
    JComponent getControl();

    /**
     * Called when the "OK" button of the property page is pushed.
     */
    void performOk();

    /**
     * Called when the "Defaults" button of the property page is pushed.
     */
    void performDefaults();
}
