/*
 * Supplies the palette with one category per tag library of the document in a multi-page editor,
 * and keeps the palette in step with that document. The constructor binds to the palette's active
 * editor. It registers as editor and document listener, builds a TagPaletteController over the
 * document and records the document's tag-library bindings. getContributions turns the
 * controller's libraries and tags into categories and items, and restores open categories from
 * per-project preference keys that dispose writes back. Tag-library changes in the document or
 * editor queue an asynchronous palette refresh, and pane switches choose between this palette page
 * and the default one.
 */
package com.m7.wide.eclipse.palette.contributors;

import com.bea.workshop.common.ui.palette.IPalette;
import com.bea.workshop.common.ui.palette.core.PalettePlugin;
import com.bea.workshop.common.ui.palette.design.CorePaletteViewerPage;
import com.bea.workshop.common.ui.palette.model.PaletteCategory;
import com.bea.workshop.common.ui.palette.model.PaletteCategoryGroup;
import com.bea.workshop.common.ui.palette.model.PaletteItem;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.DocEditorEvent;
import com.m7.wide.doceditor.DocEditorListener;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.SourcePane;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.jstudio.tags.TagPaletteController;
import com.m7.wide.jstudio.tags.TagPaletteTransferable;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentListener;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.RootChangedEvent;
import com.m7.wide.mldoc.elemkit.TagLibElem;
import com.m7.wide.mldoc.xml.XmlDocument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Contributes the tag library categories to the Core palette.
 */
public class TagLibPaletteContributor extends StudioPaletteContributor
        implements DocEditorListener, DocumentListener {

    //----------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------
    public static final String GENERIC_TAG_LIB_ICON =
                "generic-taglib.gif";
    /**
     * Category id of the HTML tag library. This category is opened on the first refresh if no
     * other category is open.
     */
    private static final String STR_HTML_TAGS_CATEGORY =
        "http://www.w3.org/xhtml";

    //----------------------------------------------------------------------
    // Private data
    //----------------------------------------------------------------------
    private static final String JSP_TAG_INSERT_COMMAND_ID = "com.m7.wide.eclipse.palette.TagDropCommand";    

    /**
     * Stays null unless a doc editor was bound; getContributions then returns an empty list.
     */
    private TagPaletteController mController = null;
    private DocEditor docEditor;
    /**
     * True only until the first getContributions call; it gates the fallback that opens the HTML
     * category.
     */
    private boolean initialRefresh = true;
    /**
     * Bindings last seen; documentRootChanged compares against them to skip refreshes when nothing
     * changed.
     */
    private List mDocTagLibs = null;
    
    public TagLibPaletteContributor (String id, IPalette palette) {
        super(id,palette);
        // Binds once, to whatever editor is active at construction. If that is not a multi-page
        // editor, docEditor and the controller stay null.
        initDocEditor (palette.getActiveEditor());
    }

    /**
     * Builds one category per tag library known to the controller, with
     * a palette item for each of its tags.
     * @see com.m7.wide.eclipse.palette.contributors.StudioPaletteContributor#getContributions()
     * Category ID -> URI of TL schema
     */
    public List<PaletteCategory> getContributions() {
        List<PaletteCategory> categories = new ArrayList<PaletteCategory>();
        // With no controller the result is empty, but initialRefresh is still cleared below.
        if (mController != null) {
            List tagLibs = mController.getTagLibs();
            int countTagLibs = tagLibs.size();
            IPreferenceStore store = PalettePlugin.getDefault().getPreferenceStore();
            PaletteCategoryGroup tagLibGroup = new PaletteCategoryGroup(Plugin.getResourceString("tagLibrariesPalette.label"),
                    1, null);
            boolean hasExpandedCategory = false;
            PaletteCategory htmlCategory = null;
            for (int i=0; i<countTagLibs; i++) {
                TagPaletteController.TagLibRef taglibRef = (TagPaletteController.TagLibRef)tagLibs.get(i);
                String id = taglibRef.getTagLibUniqueId(); 
                String name = taglibRef.getDisplayName();
                String toolTipText = taglibRef.getDescription();
                // docEditor is non-null here, because initDocEditor sets mController only after a
                // non-null doc editor is bound.
                Document document = docEditor.getDocument();
                ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(taglibRef.getSmallIconUrl());

                // the tag libs included in JSP files do not have namespaces
                if (id == null) {
                    // The display name then serves both as the category id and as part of the
                    // category's preference key.
                    id = name;
                }

                PaletteCategory category = new PaletteCategory(id, name, imageDescriptor, imageDescriptor);
                // Remember HTML category
                if (id.equals(STR_HTML_TAGS_CATEGORY)) {
                    htmlCategory = category;
                }
                
                // Categories of XML documents are opened by default
                if (document instanceof XmlDocument) {
                    // In an XML document every category opens, which also sets hasExpandedCategory
                    // and so blocks the HTML fallback.
                    category.setInitiallyOpen(true);
                    hasExpandedCategory = true;
                }
                
                // Show category as open if user had expanded it previously
                boolean isExpanded = store.getBoolean(getExpandPrefKey(category.getID()));
                if (isExpanded) {
                    category.setInitiallyOpen(true);
                    hasExpandedCategory = true;
                }
                
                category.setGroup(tagLibGroup);
                category.setToolTip(toolTipText);
                categories.add(category);

                // Each tag becomes an item that carries the insert command id, so activating it
                // runs that command.
                List tags = mController.getTags(taglibRef);
                for (int j=0; j<tags.size(); j++) {
                    TagPaletteController.TagRef tag = (TagPaletteController.TagRef)tags.get(j);
                    PaletteItem item = new TagPaletteItem(tag);
                    item.setPaletteContributor(this);
                    category.addPaletteItem(item);
                }
            }
            // If no category is open on the first refresh, open the HTML category
            if (!hasExpandedCategory && initialRefresh && htmlCategory != null) {
                htmlCategory.setInitiallyOpen(true);
            }
        }
        // Cleared on every call, so only the very first call can apply the HTML fallback.
        initialRefresh = false;
        return categories;
    }

    /**
     * Rebinding to the same doc editor returns at once, so listeners are not added twice to it. A
     * part that is not a multi-page editor is ignored, leaving the current binding as it was.
     */
    private void initDocEditor(IWorkbenchPart part) {
    	if (part instanceof DynamicMultiPageEditor) {
    		DocEditor newDocEditor = ((DynamicMultiPageEditor)part).getDocEditor();
    		if (docEditor == newDocEditor) {
    			return;
    		}
    		docEditor = newDocEditor;
    		if (docEditor != null) {
    			docEditor.addDocEditorListener(this);
    			Document document = docEditor.getDocument();
    			if (document != null) {
    				document.addDocumentListener(this);
    			}
    			// The controller is built even when the document is null.
    			mController = new TagPaletteController(document);
    			Document doc = docEditor.getDocument();
    			// A snapshot for the comparison in documentRootChanged; it is null when there is
    			// no document.
    			mDocTagLibs = doc != null ? doc.getTagLibBindings() : null;
    		}
    		else {
    			mController = null;
    		}
    	}
    }
    
    //----------------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------------
    private void refreshPalette() {
        // Runs later on the UI thread, so listener callbacks only queue the refresh. Each call
        // queues its own refresh, so a burst of events refreshes the palette several times.
        Display.getDefault().asyncExec(new Runnable() {
        	public void run() {
        		_palette.refresh();            		
        	}
        });
    }
    
    
	/**
	 * Palette item for one tag. Its id and label come from the tag reference, the insert command
	 * id is attached, and its icon is loaded on first request and then cached.
	 */
	private static class TagPaletteItem extends PaletteItem {
	    
		private TagPaletteController.TagRef mTagRef;

	    private ImageDescriptor mImageDescriptor;
	
	    public TagPaletteItem(
		          TagPaletteController.TagRef tr) {
	        super (tr.getUniqueId(), tr.getDisplayName(), null, null, JSP_TAG_INSERT_COMMAND_ID);
		    mTagRef = tr;
		    this.setHelpId(tr.getTagDefinition().getHelpId());
	    }
	
		// palette drop support
	
		public Object getSwingTransferableData() {
		    // Rebuilt on every request, so the transferable is bound to the editor that is active
		    // at drop time.
		    return getSwingTransferable();
		}
		
	    public boolean hasSwingTransferableData() {
	        // Always true, even though the data itself can be null; see getSwingTransferable.
	        return true;
	    }
	    //	----------------------------------------------------------------------
	    // implementation of com.bea.workshop.common.ui.palette.model.PaletteItem
	    //----------------------------------------------------------------------
	
	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.bea.workshop.common.ui.palette.model.PaletteItem#getSmallIcon()
	     */
	    public ImageDescriptor getSmallIcon() {
	        if (mImageDescriptor == null) {
	            // The icon URL is read from the tag reference only on the first call; later calls
	            // reuse the descriptor.
	            mImageDescriptor =ImageDescriptor.createFromURL(mTagRef.getSmallIconUrl());  
	        }        
	        return mImageDescriptor;
	    }
	    
	    public String getToolTipText() {
	        return mTagRef.getTagDefinition().getDescription();
	    }
	
	
	    /**
	     * Ties the transferable to the active multi-page editor's current pane. For any other
	     * editor it returns null, which the drop handler's type check rejects, so nothing is
	     * inserted.
	     */
	    private Object getSwingTransferable() {
	        IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
	        if (activeEditor instanceof DynamicMultiPageEditor) {
	            DynamicMultiPageEditor dme = ((DynamicMultiPageEditor)activeEditor);
	            DocEditor docEditor = dme.getDocEditor();
	            EditorPane activePane = docEditor.getActivePane();
	            TagPaletteTransferable transferable = new TagPaletteTransferable(mTagRef, activePane);
	            return transferable;
	        }
			return null;
	    } 
	}
	
	public void fillContextMenu(IMenuManager menu, Object selectedModel) {
		if (selectedModel instanceof PaletteItem) {
			PaletteItem item = (PaletteItem)selectedModel;
			// A Help entry is added only for palette items that have a help id. The id is copied
			// into a final local so the anonymous action can use it.
			if (item.getHelpId() != null) {
				final String helpId = item.getHelpId();
				System.out.println(helpId);
				menu.add(new Action("Help") {
					public void run() {
					    WideEnv.getEnv().showHelp(helpId);
					}
				});
			}
		}
	}

    /**
     * Launch the help system passing it the help ID
     * @param helpId
     */
	public void onHelp(String helpId) {
	    // Shows the same help as the context-menu entry built in fillContextMenu.
	    WideEnv.getEnv().showHelp(helpId);
	}

    private String getExpandPrefKey(String category) {
        // scope the key to the current project
        String projectName = docEditor.getActivePane().getDocument().getWebApp().getProject().getProjectName();
        return projectName + ".corePaletteView." + category;
    }
    
    /**
     * @return the corePaletteView page
     */
    public CorePaletteViewerPage getPaletteViewerPage() {
        if ((_palette instanceof CorePaletteViewerPage)) {
        	return (CorePaletteViewerPage)_palette;
        }
        return null;
    }
    
    /**
     * Stores the expanded and collapsed state of the categories.
     */
    public void dispose() {
        // Expanded categories are stored as true and collapsed ones as false. Categories in
        // neither set keep their previous stored value. Nothing is stored when the palette is not
        // a CorePaletteViewerPage or no doc editor is bound.
        IPreferenceStore store = PalettePlugin.getDefault().getPreferenceStore();
        CorePaletteViewerPage page = getPaletteViewerPage();
        if (page == null || docEditor == null) {
        	return;
        }
        // Collapsed ids are written after expanded ones, so an id found in both sets ends up
        // stored as false.
        Set<String> ids = page.getExpandedCategoryIDs();
        Iterator it = ids.iterator();
        while (it.hasNext()) {
        	String category = (String)it.next();
            store.setValue(getExpandPrefKey(category), true);
        }
        ids = page.getCollapsedCategoryIDs();
        it = ids.iterator();
        while (it.hasNext()) {
        	String category = (String)it.next();
        	store.setValue(getExpandPrefKey(category), false);
        }
    }


  //----------------------------------------------------------------------
    // implementation of
    // com.m7.wide.doceditor.DocEditorListener
    //----------------------------------------------------------------------
    public void handleEditorEvent(DocEditorEvent event) {
        int eventType = event.getType();
        // Other event types are ignored.
        if (eventType == DocEditorEvent.PANE_CHANGED) {
            syncComponent();
        } else if (eventType == DocEditorEvent.TAG_LIBS_CHANGED) {
            // If any of the library tags are deleted, update the palette
            refreshPalette();
        }
    }

    /**
     * Management of visibility
     */
    private void syncComponent() {
        // docEditor is non-null here, because this listener is only registered on a non-null doc
        // editor.
        EditorPane activePane = docEditor.getActivePane();
        CorePaletteViewerPage page = this.getPaletteViewerPage();
        // If custom palette view not visible, return
        if (page==null) {
            return;
        }
		Control pageControl = page.getControl();
		// Only show custom page if in sourceview showing jsp content or in docview
		if (((activePane.getFocusedPane() instanceof SourcePane) ||
				activePane.getEditor().supportsTagLibView()) && pageControl != null && !pageControl.isDisposed()) {
			// A missing or disposed page control also falls back to the default page.
			page.getPaletteView().showPage(pageControl);
		}
		else {
			page.getPaletteView().showDefaultPage();
		}
    }

    //----------------------------------------------------------------------
    // implementation of com.m7.wide.mldoc.DocumentListener
    //----------------------------------------------------------------------
    public void documentReplace(ReplaceEvent event) {
        // no-op
    }

    public void elementAttributesModified(DocumentElement elem, Map oldAttributes, String oldTagText) {
        // Only attribute edits on tag-library elements trigger a refresh; edits to other elements
        // are ignored.
        if (elem instanceof TagLibElem) {
            refreshPalette();
        }
    }

    public void documentRootChanged(RootChangedEvent event) {
        // We refresh the taglib palette if tlds have changed
        if (!event.isSourceChanged()) {
        	// Root changes not caused by a source change are ignored.
        	return;
        }
		Document doc = docEditor.getDocument();
		List newTagLibs = doc.getTagLibBindings();
		// refresh only if new
		if (!newTagLibs.equals(mDocTagLibs)) {
			refreshPalette();
			// A copy is kept, so later changes to the document's list cannot alter the snapshot.
			mDocTagLibs = new ArrayList(newTagLibs);
		}
    }

    public void documentPropertyChanged(String property) {
        //no-op
    }
}
