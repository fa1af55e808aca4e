package com.m7.wide.tagedit;

/**
 * The TagEditorListener interface is implemented by objects that needs to be
 * notified when a tag is modified or when an attribute editor gains the
 * focus.
 * 
 *  
 */
public interface TagEditorListener {

    /**
     * This event is fired whenever a tag modification/insertion is made.
     *  
     */
    void tagModified(TagEditorEvent editorEvent);

    /**
     * This event is fired whenever an attribute editor component in a tag
     * modification gains the focus.
     *  
     */
    void attrEditorFocusGained(AttrEditor editor);
}
