package com.m7.wide.jstudio.bind;

/**
 * Filter used in the bind dialog.
 */
public interface ResourceFilter
{
   /**
    * @return whether the panel of bundles should be shown.
    */
   public boolean showBundlePanel();
   
   /**
    * @return the localizer plugin type to filter.
    */
   public String getLocalizerPluginType();
}
