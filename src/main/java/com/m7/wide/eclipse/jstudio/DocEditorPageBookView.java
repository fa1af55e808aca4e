package com.m7.wide.eclipse.jstudio;

import com.m7.wide.doceditor.EditorPane;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

/**
 * Base class for page book views whose pages are DocEditorPages.
 * <p>
 * Subclasses must implement <code>createDocEditorPage</code>.
 * </p>
 */
public abstract class DocEditorPageBookView extends PageBookView {
	
	//
	// Create DocEditorPage
	//
	protected abstract DocEditorPage createDocEditorPage(DynamicMultiPageEditor part);
	
	// The default page is a DocEditorPage without an editor
	protected IPage createDefaultPage(PageBook book) {
		// Subclasses must accept a null part, which produces the default page.
		DocEditorPage p = createDocEditorPage(null);
		p.createControl(book);
		return p;
	}
	
	//
	//
	//
	protected PageRec doCreatePage(IWorkbenchPart part) {

		// Only DynamicMultiPageEditors that have a pane get a page. A null return leaves the
		// default page showing.
		if (part instanceof DynamicMultiPageEditor) {
			EditorPane pane = ((DynamicMultiPageEditor)part).getPane();
			if (pane != null) {
				DocEditorPage page = createDocEditorPage((DynamicMultiPageEditor)part);
				page.createControl(getPageBook());
				PageRec rec = new PageRec(part, page);
				return rec;
			}
		}
		
		return null;
	}
	
	//
	//
	//
	protected void doDestroyPage(IWorkbenchPart part, PageRec pageRecord) {
		// The page is disposed before its record.
		pageRecord.page.dispose();
		pageRecord.dispose();
	}
	
	//
	//
	//
	protected IWorkbenchPart getBootstrapPart() {
		// With no workbench page there is no part to start from.
		IWorkbenchPage page = getSite().getPage();
		if (page != null) {
			return page.getActivePart();
		} else {
			return null;
		}
	}

	//
	//
	//
	protected boolean isImportant(IWorkbenchPart part) {
		// we only care about editors
		return (part instanceof IEditorPart);
	}
}
