package com.m7.wide.mldoc.elemkit;

/**
 * Implemented by elements referencing a resource in a resource bundle.
 */
public interface ResourceElem
{
    /**
     * May come from the element itself or from a document-wide default.
     */
    public String getBundleBaseName();
/**
     * @param baseName Set tag's bundle base name attr to this val; pass null
     * to unset if possible.
     */
    public void setBundleBaseName(String baseName);
    
    public String getResourceKey();
    /**
     * @param key Resource key to set; pass null to unset if possible.
     */
    public void setResourceKey(String key);
    /**
     * Selects the sub-localizer of the document's compound localizer that resolves the bundle.
     */
    public String getLocalizerPluginType();
}
