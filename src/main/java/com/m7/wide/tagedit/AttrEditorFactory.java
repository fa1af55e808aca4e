package com.m7.wide.tagedit;

import com.m7.core.PluginAwareClassFinder;
import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.webapp.WebAppMetaData;
import com.m7.wide.webapp.WebAppPluginMetaData;

import java.lang.reflect.Constructor;

/**
 * Chooses the editor class for an attribute and builds it by reflection.
 */
public class AttrEditorFactory {
    public static AttrEditor createAttrEditor(DocumentElement elem,
        TagAttribute ta)
    {
        // Convenience overload that uses the element's own document.
        Document doc = elem.getDocument();
        return createAttrEditor(elem, doc, ta);
    }
    
    public static AttrEditor createAttrEditor(DocumentElement elem,
        Document doc, TagAttribute ta)
    {
        // This runs outside the try, so a failure here reaches the caller instead of giving null.
        WebAppMetaData wamd = doc.getWebApp().getMetaData();
        Class c = null;
        try {
            // First check for associated attr editor class in the tag library
            // or its tag attribute elements
            String className = ta.getEditorClassName();
            // Order of precedence: an editor class named on the attribute, then a subtype-specific
            // plugin class, then the metadata default.
            if (className != null) {
                String pluginID = ta.getEditorClassPlugin();
                // With no plugin id on the attribute, the class is loaded through the web app's
                // owner plugin.
                if (pluginID == null) {
                    pluginID = wamd.getOwnerPlugin();
                }
                c = PluginAwareClassFinder.getClass(className, pluginID);
            } else {
                // Then try to find the most specific attr editor plugin according to
                // the web application type.
                String subtype = ta.getSubType();
                if (subtype != null) {
                    String appType = wamd.getAppType();
                    c = WebAppPluginMetaData.getAttrEditorClass(subtype, ta.getSubTypeVariation(), appType);
                }
                // If we didn't find a specific attr editor then we use the
                // default attr editor specified by MetaData
                if (c == null) {
                    className = wamd.getDefaultAttrEditorClassName();
                    c = PluginAwareClassFinder.getClass(className, wamd.getOwnerPlugin());
                }
            }
            Class[] paramTypes = new Class[] { DocumentElement.class, TagAttribute.class };
            // getConstructor finds only public constructors, so the class needs a public
            // (DocumentElement, TagAttribute) one.
            Constructor constructor = c.getConstructor(paramTypes);
            return (AttrEditor) constructor.newInstance(elem, ta);
        } catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error("AttrEditorFactory.createAttrEditor", ex);
            return null;
        }
    }
}
