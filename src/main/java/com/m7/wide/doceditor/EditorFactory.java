/*
 * Builds a DocEditor by reflection. The metadata's editor class name is resolved through
 * PluginAwareClassFinder with the owning plugin, and its public (Document, HostEditor) constructor
 * is invoked. With no class name a SourceEditor is built directly.
 */
package com.m7.wide.doceditor;

import com.m7.core.PluginAwareClassFinder;
import com.m7.wide.HostEditor;
import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentMetaData;

import java.lang.reflect.Constructor;

/**
 * Creates the editor of a document: the editor class named by the document's metadata, built
 * with its (Document, HostEditor) constructor; a SourceEditor when none is named.
 */
public class EditorFactory {

    private EditorFactory() {
    }

    /**
     * Returns null when the editor cannot be created (the failure is logged).
     */
    public static DocEditor createDocEditor(Document doc, HostEditor hostEditor) {
        DocumentMetaData metaData = doc.getMetaData();
        String className = metaData.getEditorClassName();
        if (className == null) {
            return new SourceEditor(doc, hostEditor);
        }
        // Every failure is caught as Exception and ends in a logged null: a class not found, no
        // such public constructor, a constructor that throws, or an object that is not a
        // DocEditor.
        try {
            Class editorClass = PluginAwareClassFinder.getClass(className,
                                                                metaData.getOwnerPlugin());
            Constructor ctor = editorClass.getConstructor(
                new Class[] {Document.class, HostEditor.class});
            return (DocEditor)ctor.newInstance(new Object[] {doc, hostEditor});
        } catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error("EditorFactory.createDocEditor", ex);
            return null;
        }
    }
}
