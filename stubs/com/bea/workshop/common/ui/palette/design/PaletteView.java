// Stand-in for the maker's palette view (com.bea.workshop.common.ui.palette): one CorePaletteViewerPage for each open editor.
package com.bea.workshop.common.ui.palette.design;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

public class PaletteView extends PageBookView
{
	public static final String ID = "com.bea.workshop.common.ui.palette.view";

	protected IPage createDefaultPage(PageBook book)
	{
		MessagePage page = new MessagePage();
		initPage(page);
		page.createControl(book);
		page.setMessage("The active editor has no palette.");
		return page;
	}

	protected PageRec doCreatePage(IWorkbenchPart part)
	{
		CorePaletteViewerPage page = new CorePaletteViewerPage(this, part);
		initPage(page);
		page.createControl(getPageBook());
		return new PageRec(part, page);
	}

	protected void doDestroyPage(IWorkbenchPart part, PageRec pageRecord)
	{
		pageRecord.page.dispose();
		pageRecord.dispose();
	}

	protected IWorkbenchPart getBootstrapPart()
	{
		IWorkbenchPage page = getSite().getPage();
		return page != null ? page.getActiveEditor() : null;
	}

	protected boolean isImportant(IWorkbenchPart part)
	{
		return part instanceof IEditorPart;
	}

	/** Follows the editor brought to the top while another part is active, as when the active one closes under a view. */
	public void partBroughtToTop(IWorkbenchPart part)
	{
		partActivated(part);
	}

	/** Shows the control of a page of this view, without changing the part it follows. */
	public void showPage(Control control)
	{
		getPageBook().showPage(control);
	}

	/** Shows the view's "no palette" page. */
	public void showDefaultPage()
	{
		getPageBook().showPage(getDefaultPage().getControl());
	}
}
