package com.m7.wide.eclipse.palette.contributors;

import com.bea.workshop.common.ui.palette.IPalette;
import com.bea.workshop.common.ui.palette.model.PaletteContributor;
import com.m7.wide.eclipse.jstudio.Plugin;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;

/**
 * Abstract palette contributor, for Studio purposes.
 *
 */
public abstract class StudioPaletteContributor extends PaletteContributor {
    /**
     * Constructor
     * @param id
     * @param palette
     */
    public StudioPaletteContributor(String id, IPalette palette) {
        super(id, palette);
    }

     /**
     * Gets the ImageDescriptor for a path relative to the root of the plugin.
     * @param iconPath A path relative to the root of the plugin.
     * @return ImageDescriptor for the file at iconPath, or null
     * if the file can't be accessed.
     */
    public static ImageDescriptor getImageDescriptorFromRoot(String iconPath) {
        ImageDescriptor descriptor = null;
        
        Bundle bundle = Plugin.getDefault().getBundle();
        URL iconDir = Platform.find(bundle, new Path(iconPath));
        try {
            URL localURL = Platform.asLocalURL(iconDir);
            descriptor = ImageDescriptor.createFromURL(localURL);
        } catch (IOException ioe) {
            assert(false) : ioe.getMessage();
        }

        return descriptor;
    }
    
    /**
     * Default no-op so subclasses override only when they react to palette selection.
     */
    public void selectionChanged(Object model) {  }

}
