/*
 * Shows a markup document's tag elements as a graph inside a titled panel and keeps the graph and
 * the text selection in step. The constructor hooks the graph view: hint 20 (a node gaining
 * selection) turns the node's element into a text range and pushes it to the pane's selection. In
 * the other direction, setSelectionRange finds the enclosing tags and selects their node.
 * mSyncingSelection is raised around each push so the echo from the other side returns early
 * instead of bouncing back. Document listener callbacks rebuild the graph with
 * initializeView(true) when a change touches a node; while the pane is hidden they only set
 * mDocumentChanged, which setHidden(false) acts on.
 */
package com.m7.wide.jstudio.diagram;

import com.m7.wide.doceditor.AbstractPane;
import com.m7.wide.doceditor.CompoundSplitPanel;
import com.m7.wide.doceditor.CompoundToolBar;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.PaneFocusEvent;
import com.m7.wide.doceditor.form.FormUtil;
import com.m7.wide.doceditor.form.TitlePanel;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.util.JGoViewPrinter;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentListener;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.RootChangedEvent;
import com.m7.wide.mldoc.TagElem;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoView;
import com.nwoods.jgo.JGoViewEvent;
import com.nwoods.jgo.JGoViewListener;
import com.nwoods.jgo.layout.JGoLayeredDigraphAutoLayout;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class TagElemViewPane extends AbstractPane implements CompoundToolBar, DocumentListener {

   private TitlePanel mRootContainer;
   private TagElemView mDiagramView;
   private JGoView mGraphicalView;
   private JGoDocument mGraphicalDocument;
   /**
    * True only while one side is pushing a selection to the other; both selection handlers check
    * it and skip their own mapping.
    */
   private boolean mSyncingSelection;
   private JPopupMenu mBackgroundPopupMenu;
   /**
    * Set when a structural change arrives while the pane is hidden; setHidden(false) clears it and
    * rebuilds once.
    */
   private boolean mDocumentChanged;
   /**
    * When true, each text selection rebuilds the diagram around the enclosing root tag, and
    * root-change events no longer trigger a rebuild of their own.
    */
   private boolean mSelectionAddsNode;

   public TagElemViewPane(TagElemView diagramView) {
      super(diagramView.getSourceDocument());
      
      mDocumentChanged = false;
      mSelectionAddsNode = false;

      // The view gets its back-reference to this pane before the graph view and document are read
      // from it.
      diagramView.setEditorPane(this);
      mDiagramView = diagramView;
      
      mGraphicalView = mDiagramView.getJGoView();
      mGraphicalDocument = mGraphicalView.getDocument();
      
      // Hints are dispatched by number to the handlers below; any hint not listed is ignored.
      mGraphicalView.addViewListener(new JGoViewListener() {
         public void viewChanged(JGoViewEvent evt) {
            switch(evt.getHint()) {
               case 22:
                  TagElemViewPane.this.handleClick(evt);
                  break;
               case 23:
                  TagElemViewPane.this.handleDoubleClick(evt);
                  break;
               case 24:
                  TagElemViewPane.this.handleBackgroundClick(evt);
                  break;
               case 20:
                  TagElemViewPane.this.handleSelectionGained(evt);
                  break;
            }
         }
      });

      // Focus on the graph canvas is reported as focus on the whole pane, true on gain and false
      // on loss.
      mGraphicalView.addFocusListener(new FocusListener() {
         public void focusGained(FocusEvent e) {
            fireFocusEvent(new PaneFocusEvent(TagElemViewPane.this), true);
         }
   
         public void focusLost(FocusEvent e) {
            fireFocusEvent(new PaneFocusEvent(TagElemViewPane.this), false);
         }
      });
      
      // Registering here is what makes documentReplace, elementAttributesModified and
      // documentRootChanged fire.
      getDocument().addDocumentListener(this);
   }

   public TagElemView getView() {
      return mDiagramView;
   }

   public String getTitle() {
      // The title is looked up by key in the bundle named by ResourceKeys.baseName().
      String baseName = ResourceKeys.baseName();
      return NitroxResourceUtil.getInstance().getMessage(baseName, "defaultDiagramTitle");
   }

   private void layoutNodes() {
      if (mGraphicalDocument.isEmpty()) {
         return;
      }

      JGoLayeredDigraphAutoLayout layout = new JGoLayeredDigraphAutoLayout(mGraphicalDocument);
      layout.setDirectionOption(2);
      layout.setColumnSpacing(10);
      layout.setLayerSpacing(30);
      layout.performLayout();
   }

   public Object getRootComponent() {
      // The panel is built once and reused on later calls. The dispose/init pair is queued with
      // invokeLater, so the view is reset after the current event finishes and after the panel
      // holds it.
      if (mRootContainer == null) {
         mRootContainer = new TitlePanel(getTitle());
         mRootContainer.addComponent(mDiagramView);
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               mDiagramView.dispose();
               mDiagramView.init();
            }
         });
      }
      return mRootContainer;
   }

   private String getDefaultPanePrefKey() {
      Document basicDoc = getDocument();
      String docType = basicDoc.getMetaData().getDocumentType();
      // For a document type T the key is "editor.defaultGraphicalDesignSource.T".
      String key = DEFAULT_PANE_PREF_KEY_PREFIX + docType;
      return key;
   }

   public void requestFocus(boolean restoreHighlight) {
      super.requestFocus(restoreHighlight);
      // The graph canvas takes keyboard focus, which fires the focus listener set up in the
      // constructor.
      mDiagramView.getJGoView().requestFocus();
   }

   private void handleClick(JGoViewEvent evt) {
   }

   private boolean isRightClick(JGoViewEvent evt) {
      if ((evt.getModifiers() & InputEvent.BUTTON3_DOWN_MASK) == 0
          && (evt.getModifiers() & InputEvent.BUTTON3_MASK) == 0)
      {
         return false;
      }
      
      return true;
   }

   private void clearSelection() {
      mGraphicalView.getSelection().clearSelection();
   }

   private void handleSelectionGained(JGoViewEvent evt) {
      if (mSyncingSelection) {
         return;
      }

      // The primary selection may be an item inside a node; it is replaced by the node that owns
      // it. Only nodes that wrap a DocumentElement are mapped.
      JGoObject selected = mDiagramView.getPrimarySelection();
      if (selected instanceof DiagramItem) {
         selected = ((DiagramItem) selected).getNode();
      }
      if (selected instanceof DiagramNode) {
         DiagramNode node = (DiagramNode) selected;
         Object obj = node.getObject();
         if (!(obj instanceof DocumentElement)) {
            return;
         }

         DocumentElement docElem = (DocumentElement) obj;
         // The range starts at the element's model offset and spans its total length as given by
         // ElementUtil.
         Range selectRange = new Range(docElem.getModelOffset(),
               ElementUtil.getTotalElemLen(docElem));

         // With the flag raised, setSelectionRange skips its own search for a node, so the node
         // just clicked is not looked up and reselected.
         mSyncingSelection = true;
         setSelectionRange(selectRange);
         mSyncingSelection = false;
      }
   }

   private void handleDoubleClick(JGoViewEvent evt) {
   }

   private void handleBackgroundClick(JGoViewEvent evt) {
   }

   private JPopupMenu getBackgroundPopupMenu() {
      if (mBackgroundPopupMenu == null) {
         mBackgroundPopupMenu = new JPopupMenu();
      }
      return mBackgroundPopupMenu;
   }

   public void setHidden(boolean isHidden) {
      super.setHidden(isHidden);
      // A rebuild that was held back while hidden runs now, once, and the flag is cleared first.
      if (isHidden == false && mDocumentChanged) {
         mDocumentChanged = false;
         mDiagramView.initializeView(true);
      }
   }

   public void setSelectionRange(Range selection, boolean setCaretAtStart) {
      if (!mSyncingSelection) {
         DiagramNode selectNode = null;
         TagElem selectElem = null;
         TagElem rootElem = null;

         // The stack starts with all tag classes. Each pass asks for the tag at the range using
         // the classes still on the stack, then pops one, so every later query uses one class
         // fewer. selectElem keeps the first non-null result. rootElem keeps the last non-null
         // result that canBeRoot accepts.
         Stack classStack = new Stack();
         classStack.addAll(mDiagramView.getTagClasses());
         while (!classStack.isEmpty()) {
            TagElem docElem = DocEditorUtil.getRangeTag(getDocument(),
                  selection, classStack);
            if (docElem != null) {
               boolean canBeRoot = mDiagramView.canBeRoot(docElem);
               if (canBeRoot) {
                  rootElem = docElem;
               }
            }

            if (selectElem == null) {
               selectElem = docElem;
            }

            classStack.pop();
         }

         // In this mode the diagram is reset and emptied, then rebuilt from the root tag. The root
         // node becomes the default selection.
         if (mSelectionAddsNode) {
            mDiagramView.dispose();
            mDiagramView.init();
            mDiagramView.removeAllNodes();

            if (rootElem != null) {
               selectNode = mDiagramView.addRootNode(rootElem);
            }
         }

         // If the selected tag already has a node, that node is chosen over the root node.
         // Otherwise selectNode stays as the root node or null.
         if (selectElem != null) {
            DiagramNode docNode = mDiagramView.findNode(selectElem);
            if (docNode != null) {
               selectNode = docNode;
            }
         }

         // The flag stops handleSelectionGained from turning this selection back into a text
         // range.
         mSyncingSelection = true;
         mDiagramView.setSelectedNode(selectNode);
         mSyncingSelection = false;
      }

      // The superclass call always runs, even during syncing, so the pane's own selection is
      // updated in both directions.
      super.setSelectionRange(selection, setCaretAtStart);
   }

   /**
    * Only POST_REPLACE_ELEMENTS events are examined. The graph is rebuilt only when a removed or added
    * element has a node in it. While the pane is hidden, the change is only flagged.
    */
   public void documentReplace(ReplaceEvent replaceEvent) {
      int count;
      Object element;

      boolean structureChanged = false;
      int changeType = replaceEvent.getType();
      if (changeType == ReplaceEvent.POST_REPLACE_ELEMENTS) {
         List removedElements = replaceEvent.getRemovedElements();
         count = removedElements.size();
         // Every removed element is looked up; any one that has a node marks the structure as
         // changed.
         for (int i = 0; i < count; i++) {
            element = removedElements.get(i);
            DiagramNode node = mDiagramView.findNode(element);
            if (node != null) {
               structureChanged = true;
            }
         }

         DocFragmentElem addedElements = replaceEvent.getAddedElements();
         count = addedElements.getChildrenCount();
         // Only the direct children of the added fragment are looked up, not their descendants.
         for (int i = 0; i < count; i++) {
            element = addedElements.getChild(i);
            DiagramNode node = mDiagramView.findNode(element);
            if (node != null) {
               structureChanged = true;
            }
         }
      }

      if (structureChanged) {
         if (isHidden()) {
            mDocumentChanged = true;
         } else {
            mDiagramView.initializeView(true);
         }
      }
   }

   public void elementAttributesModified(DocumentElement docElem,
         Map oldAttributes, String oldTagText)
   {
      // Only tag elements count. If the tag has a node, that node is selected before the rebuild.
      // The view is then rebuilt for any tag, with no hidden check and whether or not the tag has
      // a node.
      if (!(docElem instanceof TagElem)) {
         return;
      }
      DiagramNode node = mDiagramView.findNode(docElem);
      if (node != null) {
         mDiagramView.setSelectedNode(node);
      }

      mDiagramView.initializeView(true);
   }

   public void documentRootChanged(RootChangedEvent changeEvent) {
      // While hidden, the change is only flagged. When visible, the view is rebuilt unless
      // selection-driven mode is on, where setSelectionRange rebuilds on the next selection.
      if (isHidden()) {
         mDocumentChanged = true;
      } else if (!mSelectionAddsNode) {
         mDiagramView.initializeView(true);
      }
   }

   public void documentPropertyChanged(String propName) {
   }

   public void setCompoundSplitPanel(CompoundSplitPanel container) {
      // Reads mRootContainer, so getRootComponent must have built the panel first. The toolbar
      // actions are tied to the per-document-type preference key.
      String defaultPaneKey = getDefaultPanePrefKey();
      FormUtil.createFormToolBarActions(mRootContainer.getToolBar(), container,
            defaultPaneKey);
   }

   public void setSelectionAddsNode(boolean addsNode) {
      mSelectionAddsNode = addsNode;
   }

   public void print() {
      JGoViewPrinter.printJGoView(mGraphicalView);
   }

   private static final String DEFAULT_PANE_PREF_KEY_PREFIX = "editor.defaultGraphicalDesignSource.";
}
