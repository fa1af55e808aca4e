/*
 * Handles the workbench command that inserts a tag from the palette. It takes the palette's active
 * item, or failing that the item passed in the parameters, and acts only if the item's transfer
 * data is a TagPaletteTransferable. It works out the insertion point in one of two ways. For a
 * multi-page editor it uses the active pane's selection start. For a plain text editor it turns
 * the drop point into a widget offset with getDropOffset, then into a model offset, then into a
 * document range. In each branch FragmentTransferable.setTargetContext is called just before the
 * transferable is asked for fragment-flavoured data.
 */
package com.m7.wide.eclipse.palette.contributors;

import com.bea.workshop.common.ui.palette.core.PalettePlugin;
import com.bea.workshop.common.ui.palette.dnd.DelegatingCommandDropAction;
import com.bea.workshop.common.ui.palette.model.PaletteItem;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.datatransfer.FragmentTransferable;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.eclipse.source.Eclipse3TextEditor;
import com.m7.wide.eclipse.source.EclipseTextEditor;
import com.m7.wide.jstudio.tags.TagPaletteTransferable;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.Range;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Map;

import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.AbstractHandler;
import org.eclipse.ui.commands.ExecutionException;

/**
 * Invoked as a workbench command. Invokes
 * {@link TagPaletteTransferable#getTransferData(DataFlavor)} with the
 * resolved palette item and the detected drop target.
 */
public class TagDropHandler extends AbstractHandler {

    public Object execute(Map parameterValuesByName) throws ExecutionException {
        PaletteItem paletteItem = PalettePlugin.getDefault().getActivePaletteItem();
        // The palette's current item takes priority; the command parameter is only read when no
        // item is active.
        if (paletteItem==null) {
            paletteItem = (PaletteItem) parameterValuesByName.get(DelegatingCommandDropAction.DelegatingCommandDropActionParameters.EXE_PARAM_PALETTEITEM);
        }
        if (paletteItem != null) {
            Object swingTransferableData = paletteItem.getSwingTransferableData();
            // An item without transfer data, or with another kind of transferable, falls through,
            // and the command returns null having done nothing.
            if (paletteItem.hasSwingTransferableData() && swingTransferableData instanceof TagPaletteTransferable) {
                try {
                    EclipseTextEditor textEditor = null;
                    Object targetEditor = parameterValuesByName.get(DelegatingCommandDropAction.DelegatingCommandDropActionParameters.EXE_PARAM_TEXTEDITOR);
                    if (targetEditor instanceof DynamicMultiPageEditor) {
                        DynamicMultiPageEditor dme = ((DynamicMultiPageEditor)targetEditor);
                        textEditor = dme.getTextEditor();
                        Document doc = textEditor.getSourcePane().getDocument();
                        DocEditor docEditor = dme.getDocEditor();
                        EditorPane activePane = docEditor.getActivePane();
                        TagPaletteTransferable transferable = (TagPaletteTransferable)swingTransferableData;
                        // Only the start offset of the selection is used, so a selected span is
                        // not used as the target.
                        int offset = activePane.getSelectionRange().mOffset;
                        Range dropRange = new Range(offset, 0);
                        // The transferable is given no document or position directly, so the
                        // target context must be set before getTransferData.
                        FragmentTransferable.setTargetContext(doc, dropRange);
                        // The return value is not used; the call is made for its effect, with the
                        // context set just above.
                        transferable.getTransferData(FragmentTransferable.FRAGMENT_FLAVOR);
                    } else if (targetEditor instanceof Eclipse3TextEditor) {
                        textEditor = (Eclipse3TextEditor)targetEditor;
                        StyledText textControl = textEditor.getViewer().getTextWidget();
                        Document doc = textEditor.getSourcePane().getDocument();
                        // SWT drop events carry display coordinates, which is why toControl
                        // converts them to widget coordinates below.
                        DropTargetEvent event = (DropTargetEvent) parameterValuesByName.get(DelegatingCommandDropAction.DelegatingCommandDropActionParameters.EXE_PARAM_DROPTARGETEVENT);
                        
                        Point pt = textControl.toControl(new Point(event.x, event.y));
                        // the widget leaves folded text out: its offset maps to the document's
                        int offset = ((ITextViewerExtension5)textEditor.getViewer()).widgetOffset2ModelOffset(getDropOffset(textControl, pt));
                        // Maps the model offset into the document's range space, which the pane
                        // selection and the fragment target both use.
                        Range dropRange = DocumentUtil.sourceToDocRange(doc, new Range(offset, 0), new Range());
                        IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
                        // Nothing is inserted unless the active editor is a multi-page editor. Its
                        // pane selection is moved to the drop range first, so the insertion
                        // follows the drop point rather than the old caret.
                        if (activeEditor instanceof DynamicMultiPageEditor) {
                            ((DynamicMultiPageEditor)activeEditor).getDocEditor().getActivePane().setSelectionRange(dropRange);
                            TagPaletteTransferable transferable = (TagPaletteTransferable)swingTransferableData;
                            FragmentTransferable.setTargetContext(doc, dropRange);
                            transferable.getTransferData(FragmentTransferable.FRAGMENT_FLAVOR);
                        }
                    }
                } catch (UnsupportedFlavorException e) {
                    // Only an unsupported flavor is caught; it is printed, and the command still
                    // returns null.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public boolean isHandled() {
        // Always true, so the workbench routes every invocation of this command here.
        return true;
    }

    
    /**
     * Finds the character offset under a widget-relative point. getOffsetAtLocation throws
     * IllegalArgumentException when no character lies there, for example past the end of a line.
     * In that case x moves left one pixel at a time until a character is hit. Example: a drop at
     * x=300 on a line whose text ends near x=120 tries 300, 299 and so on, and stops at the first
     * x that lands on a character. If every x down to 0 fails, the widget's character count is
     * returned, which places the drop at the end of the text.
     */
    private int getDropOffset(StyledText st, Point pt) {
        int offset = st.getCaretOffset();
        try {
            offset = st.getOffsetAtLocation(pt);
        } catch (IllegalArgumentException e) {
            // Outside of the text on this line: step left until a character is hit
            boolean found = false;
            // A negative x is clamped to 0, so the loop still tries column 0 once.
            Point p = new Point(pt.x>0 ? pt.x : 0, pt.y);
            while (p.x>-1) {
                try {
                    offset = st.getOffsetAtLocation (p);
                    found = true;
                    break;
                } catch (IllegalArgumentException ex) {
                }
                p.x--;
            }
            if (!found) {
                offset = st.getCharCount();
            }
        }
        return offset;
    }
    
}
