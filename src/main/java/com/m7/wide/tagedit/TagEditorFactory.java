/*
 * Builds the editor for a tag element by picking an editor class name and its plugin ID, loading
 * the class through PluginAwareClassFinder, and reflectively calling its (DocumentElement,
 * TagEditInfo) constructor with the tag and its edit info.
 */
package com.m7.wide.tagedit;

import com.m7.core.PluginAwareClassFinder;
import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagExtension;
import com.m7.wide.webapp.WebApp;

import java.lang.reflect.Constructor;

/**
 * TagEditorFactory creates the TagEditor for a tag element.
 *  
 */
public class TagEditorFactory {

    public static TagEditor createTagEditor(TagElem tag) {
        TagEditInfo editInfo = TagEditUtil.getTagEditInfo(tag
                .getTagDefinition());
        // A tag whose definition has no edit info URL, or whose info fails to read, gets no
        // editor.
        if (editInfo == null)
            return null;

        TagEditor editor = null;
        String editorClass = null;
        String pluginID = null;

        WebApp webApp = tag.getDocument().getWebApp();
        // First check the TagEditInfo
        editorClass = editInfo.getEditorClassName();
        pluginID = editInfo.getEditorClassPluginID();

        // Then check the tag extensions
        TagExtension tagExt = TagExtension.getTagExtension(tag);
        if (tagExt != null) {
            String extEditorClassName = tagExt.getEditorClassName();
            // The extension's plugin ID replaces the edit info's only when the extension names a
            // class, so each class stays paired with its own plugin.
            if (extEditorClassName != null) {
                editorClass = extEditorClassName;
                pluginID = tagExt.getEditorClassPluginID();
            }
        }

        // If none of the above, default
        if (editorClass == null) {
            editorClass = webApp.getMetaData().getDefaultTagEditorClassName();
            pluginID = webApp.getMetaData().getOwnerPlugin();
        }

        // A failure to load the class, find the constructor, construct or cast is logged, and null
        // is returned as in the no-edit-info case.
        try {
            Class editorClassObj = PluginAwareClassFinder.getClass(editorClass,
                    pluginID);
            Class[] paramClasses = new Class[2];
            paramClasses[0] = DocumentElement.class;
            paramClasses[1] = TagEditInfo.class;
            Constructor constructor = editorClassObj
                    .getConstructor(paramClasses);
            editor = (TagEditor) constructor.newInstance(new Object[]{tag, editInfo});
        } catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error(
                    "TagEditorFactory.createAttrEditor", ex);
        }
        return editor;
    }
}
