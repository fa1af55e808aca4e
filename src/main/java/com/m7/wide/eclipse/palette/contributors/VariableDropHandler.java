/*
 * Handles the workbench command that inserts a variable from the palette, in one of two modes
 * chosen by whether a drop event is present. In a drop, the active palette item's transfer data is
 * used only if it is a VarPaletteTransferable. The drop point is mapped to a document range, set
 * as the active pane's selection and as FragmentTransferable's target context, and then fragment
 * data is requested. With no drop event the command is treated as a double-click, and the tree
 * item's variable node goes to insertVariable, which inserts a value reference at the active
 * pane's selection start. execute returns the isHandled field to say whether either path acted.
 */
package com.m7.wide.eclipse.palette.contributors;

import com.bea.workshop.common.ui.palette.core.PalettePlugin;
import com.bea.workshop.common.ui.palette.dnd.DelegatingCommandDropAction;
import com.bea.workshop.common.ui.palette.model.PaletteTreeItem;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.datatransfer.FragmentTransferable;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.eclipse.source.Eclipse3TextEditor;
import com.m7.wide.jstudio.bind.ValRefInserter;
import com.m7.wide.jstudio.bind.VarPaletteTransferable;
import com.m7.wide.jstudio.bind.VariablesTreeNode;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;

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
 * {@link VarPaletteTransferable#getTransferData(DataFlavor)} with the
 * resolved palette item and the detected drop target.
 */
public class VariableDropHandler extends AbstractHandler {

    /**
     * Reset at the start of each execute, set by whichever path acts, and returned as execute's
     * result. It is separate from isHandled(), which always returns true.
     */
    private boolean isHandled = false;

    public Object execute(Map parameterValuesByName) throws ExecutionException {
    	isHandled = false;
        DropTargetEvent event = (DropTargetEvent) parameterValuesByName.get(DelegatingCommandDropAction.DelegatingCommandDropActionParameters.EXE_PARAM_DROPTARGETEVENT);

        if (event != null) { // drop (not double click) mode
            // In drop mode the item comes only from the palette's active item, never from the
            // command parameters.
            Object swingTransferableData = PalettePlugin.getDefault().getActivePaletteItem().getSwingTransferableData();
            if (PalettePlugin.getDefault().getActivePaletteItem().hasSwingTransferableData() && swingTransferableData instanceof VarPaletteTransferable) {
                try {
                	// Set before the work, so it stays true even if the active editor is not a
                	// multi-page editor or the flavor is rejected.
                	isHandled = true;
                    // The target editor is cast directly; this handler has no separate branch for
                    // multi-page editors.
                    Eclipse3TextEditor textEditor = (Eclipse3TextEditor)parameterValuesByName.get(DelegatingCommandDropAction.DelegatingCommandDropActionParameters.EXE_PARAM_TEXTEDITOR);
                    StyledText textControl = textEditor.getViewer().getTextWidget();
                    Document doc = textEditor.getSourcePane().getDocument();
                    
                    Point pt = textControl.toControl(new Point(event.x, event.y));
                    // the widget leaves folded text out: its offset maps to the document's
                    int offset = ((ITextViewerExtension5)textEditor.getViewer()).widgetOffset2ModelOffset(getDropOffset(textControl, pt));
                    Range dropRange = DocumentUtil.sourceToDocRange(doc, new Range(offset, 0), new Range());
                    FragmentTransferable.setTargetContext(doc, dropRange);
                    IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
                    if (activeEditor instanceof DynamicMultiPageEditor) {
                        ((DynamicMultiPageEditor)activeEditor).getDocEditor().getActivePane().setSelectionRange(dropRange);
	                    VarPaletteTransferable transferable = (VarPaletteTransferable)swingTransferableData;
	                    FragmentTransferable.setTargetContext(doc, dropRange);
	                    transferable.getTransferData(FragmentTransferable.FRAGMENT_FLAVOR);
                    }
                } catch (UnsupportedFlavorException e) {
                    e.printStackTrace();
                }
            }
        } else {
        	handleDoubleClick(parameterValuesByName);
        }
        // TRUE when a drop was attempted or a double-click inserted a variable, otherwise FALSE.
        return new Boolean(isHandled);
    }

    /**
	 * Inserts the variable of a double-clicked palette tree item.
	 */
	public void handleDoubleClick(Map parameterValuesByName) {
        Object o = parameterValuesByName.get(DelegatingCommandDropAction.DelegatingCommandDropActionParameters.EXE_PARAM_PALETTEITEM);
    	// Items that are not tree items are ignored and leave isHandled false.
    	if (o instanceof PaletteTreeItem) {
            // The cast expects the tree item's model to be a VariablesTreeNode; any other model
            // type throws ClassCastException.
            VariablesTreeNode varTreeNode = (VariablesTreeNode)((PaletteTreeItem) o).getModel();
            if (varTreeNode != null && varTreeNode.getValueReference() != null) {
            	insertVariable(varTreeNode);
            	isHandled = true;
            }
    	}		
	}

    /**
     * Static, so it can be called without a handler instance. It inserts at the selection start of
     * the active multi-page editor. It does nothing when the node or its value reference is null,
     * the active editor is of another kind, or there is no active pane.
     */
    public static void insertVariable(VariablesTreeNode varTreeNode) {
         if (varTreeNode != null && varTreeNode.getValueReference() != null) {
            ValueReference valRef = varTreeNode.getValueReference();
            if (valRef != null) {
                DataType dt = valRef.getType();
                String rsrcKey;
                // Enumerable types, and types with display fields, select the Dots message key;
                // all other types select the plain key.
                if (dt.isEnumerable() || !dt.getDisplayFields().isEmpty()) {
                    rsrcKey = "insertValRefDots";
                }
                else {
                    rsrcKey = "insertValRef";
                }
                NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                        rsrcKey);

                IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
                if (activeEditor instanceof DynamicMultiPageEditor) {
                    DocEditor docEditor = ((DynamicMultiPageEditor)activeEditor).getDocEditor();
                    Document doc = docEditor.getDocument();
                    EditorPane pane = docEditor.getActivePane();
                    if (pane != null) {
                        int offset;
                        // Only the selection's start offset is passed to the inserter.
                        offset = pane.getSelectionRange().mOffset;
                        new ValRefInserter(doc, valRef).insert(offset, pane);
                    }
                }
            }
        }
    }

    public boolean isHandled() {
        // Always true, so the command is always routed here; execute's return value carries the
        // real outcome.
        return true;
    }

    
    /**
     * Uses the same search as TagDropHandler. It tries the point itself, then steps x left one
     * pixel at a time down to 0, and returns the widget's character count if no character is hit.
     */
    private int getDropOffset(StyledText st, Point pt) {
        int offset = st.getCaretOffset();
        try {
            offset = st.getOffsetAtLocation(pt);
        } catch (IllegalArgumentException e) {
            // Outside of the text on this line: step left until a character is hit
            boolean found = false;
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
