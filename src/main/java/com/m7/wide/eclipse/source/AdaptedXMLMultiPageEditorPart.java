/*
 * Swaps the XML multi-page editor's source text editor for an AdaptedStructuredTextEditor once the
 * superclass has built the source page. It reaches the superclass's private fTextEditor and
 * fPropertyListener fields by reflection. It then installs the new editor, points it at this part,
 * and moves the property listener from the old editor to the new one.
 */
package com.m7.wide.eclipse.source;

import com.m7.wide.LogMgr;

import java.lang.reflect.Field;

import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.PartInitException;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;

public class AdaptedXMLMultiPageEditorPart extends XMLMultiPageEditorPart {

    @Override
    protected void createSourcePage() throws PartInitException {
        // Must run first, because the old editor read from fTextEditor comes from this call.
        super.createSourcePage();

        try {
            Field field = XMLMultiPageEditorPart.class
                    .getDeclaredField("fTextEditor");
            field.setAccessible(true);
            StructuredTextEditor oldEditor = (StructuredTextEditor) field
                    .get(this);

            field.set(this, new AdaptedStructuredTextEditor());
            StructuredTextEditor textEditor = (StructuredTextEditor) field
                    .get(this);
            textEditor.setEditorPart(this);

            field = XMLMultiPageEditorPart.class
                    .getDeclaredField("fPropertyListener");
            field.setAccessible(true);

            if (oldEditor != null) {
                oldEditor.removePropertyListener((IPropertyListener) field
                        .get(this));
            }

            textEditor.addPropertyListener((IPropertyListener) field
                    .get(this));
        } catch (Throwable t) {
            LogMgr.getUnhandledExceptionLogger().error(t);
        }
    }

}
