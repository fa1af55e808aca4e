/*
 * An abstract preference page that lists stored libraries in a tree, with buttons to create, edit
 * and remove them. The subclass supplies the config through getPropertiesConfig, and
 * createContents loads every named library from that config's library manager into mElements. The
 * libraries appear as top-level nodes, with each library's jars shown as its children. mElements
 * is read by the content provider and changed by the button handlers, so each handler updates both
 * that list and the viewer to keep them in step. Selecting a library enables the edit and remove
 * buttons; new and edit open wizards, while remove also deletes the stored entry through the
 * manager.
 */
package com.m7.wide.eclipse.library;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public abstract class WsLibraryPreferencePage extends PreferencePage implements
	IWorkbenchPreferencePage {

    /**
     * The Tree viewer.
     */
    private TreeViewer mTreeViewer;

    /**
     * The new button
     */
    private Button mNewButton;

    /**
     * The edit button
     */
    private Button mEditButton;

    /**
     * The remove button
     */
    private Button mRemoveButton;

    /**
     * The parent element
     */
    private Object mParentElement;

    /**
     * The elements of the library
     */
    private List mElements;

    /**
     * Get the properties configure
     * 
     * @return the properties configure
     */
    protected abstract WsLibraryConfig getPropertiesConfig();

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
     */
    protected Control createContents(Composite parent) {
	// Suppresses the Restore Defaults and Apply buttons, since every change is applied directly by
	// the button handlers.
	noDefaultAndApplyButton();

	Composite composite = new Composite(parent, SWT.NONE);
	composite.setFont(parent.getFont());
	GridLayout layout = new GridLayout();
	// Two columns hold the tree on the left and the button column on the right; the label above
	// spans both.
	layout.numColumns = 2;
	composite.setLayout(layout);

	WsLibraryConfig config = getPropertiesConfig();
	String desc = config.getLibraryLabel();
	Label label = new Label (composite, SWT.NONE);
	// The config's library label is passed as the argument of the localized message.
	label.setText(NitroxResourceUtil.getInstance().getMessage(
		ResourceKeys.facetBaseName(),
		"library.preference.label", desc));
	GridData gd = new GridData (GridData.GRAB_HORIZONTAL);
	gd.horizontalSpan = 2;
	label.setLayoutData(gd);
	
	// Create the tree viewer
	mParentElement = this;
	// Names whose stored entry cannot be read (getWsLibrary returns null) are skipped, so the tree
	// can hold fewer libraries than there are names.
	List names = config.getWsLibraryManager().getAllWsLibraryNames();
	mElements = new ArrayList();
	int n = names.size();
	for (int i = 0; i < n; i++) {
	    String name = (String) names.get(i);
	    WsLibrary library = config.getWsLibraryManager().getWsLibrary(name);
	    if (library != null) {
		mElements.add(library);
	    }
	}
	// SWT.MULTI allows several rows to be selected, but every handler acts only on the first
	// selected element.
	Tree tree = new Tree(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
		| SWT.BORDER);
	tree.setFont(parent.getFont());
	mTreeViewer = new TreeViewer(tree);
	mTreeViewer.setContentProvider(new LibraryContentProvider());
	mTreeViewer.setLabelProvider(createLibraryLabelProvider());
	mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
	    public void selectionChanged(SelectionChangedEvent event) {
		updateButtonState();
	    }
	});
	// Only a library row opens the edit wizard; double-clicking a jar row does nothing.
	mTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
	    public void doubleClick(DoubleClickEvent event) {
		WsLibrary library = getSelectedWsLibrary();
		if (library != null) {
		    editLibrary();
		}
	    }	    
	});
	// The sorter is set before setInput, so the first population is already ordered by label text.
	mTreeViewer.setSorter(new LibrarySorter());
	// The page itself serves as the root; getElements ignores it and returns mElements.
	mTreeViewer.setInput(mParentElement);

	gd = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL
		| GridData.GRAB_VERTICAL);
	tree.setLayoutData(gd);

	//Construct the buttons
	Composite right = new Composite(composite, SWT.NONE);
	right.setLayout(new GridLayout());
	gd = new GridData();
	gd.verticalAlignment = GridData.BEGINNING;
	right.setLayoutData(gd);

	// One listener serves all three buttons, and doButtonSelected tells them apart by widget
	// identity.
	SelectionListener listener = new SelectionListener() {
	    public void widgetDefaultSelected(SelectionEvent e) {
		doButtonSelected(e);
	    }

	    public void widgetSelected(SelectionEvent e) {
		doButtonSelected(e);
	    }
	};

	mNewButton = createButton(
		right,
		NitroxResourceUtil.getInstance().getMessage(
			ResourceKeys.facetBaseName(), "library.new"), listener);

	mEditButton = createButton(
		right,
		NitroxResourceUtil.getInstance().getMessage(
			ResourceKeys.facetBaseName(), "library.edit"), listener);
	// Starts disabled because nothing is selected yet; updateButtonState re-enables it on
	// selection.
	mEditButton.setEnabled(false);

	mRemoveButton = createButton(
		right,
		NitroxResourceUtil.getInstance().getMessage(
			ResourceKeys.facetBaseName(), "library.remove"),
		listener);
	mRemoveButton.setEnabled(false);

	Dialog.applyDialogFont(composite);
	return composite;
    }

    /**
     * Create the library label provider
     * @return the library label provider
     */
    protected ILabelProvider createLibraryLabelProvider() {
	// Subclasses may override this to change the labels; LibrarySorter orders rows by whatever
	// text this provider returns.
	return new LibraryLabelProvider();
    }

    /**
     * Create buttons
     * @param parent the parent composite
     * @param text the button text
     * @param listener the button press listener
     * @return the button created
     */
    private Button createButton(Composite parent, String text,
	    SelectionListener listener) {
	// Each button fills its column horizontally, so all three buttons share the same width.
	Button button = new Button(parent, SWT.PUSH);
	button.setText(text);
	GridData gd = new GridData();
	gd.horizontalAlignment = GridData.FILL;
	gd.grabExcessHorizontalSpace = true;
	button.setLayoutData(gd);
	button.addSelectionListener(listener);
	return button;
    }

    /**
     * Do the button press event 
     * @param e the selection event
     */
    private void doButtonSelected(SelectionEvent e) {
	if (e.widget == mNewButton) {
	    newLibrary();
	} else if (e.widget == mEditButton) {
	    editLibrary();
	} else if (e.widget == mRemoveButton) {
	    removeLibrary();
	}
    }

    /**
     * Create a new library wizard
     * @param config the library config
     * @return the library wizard
     */
    protected NewWsLibraryWizard createNewLibraryWizard(WsLibraryConfig config) {
	// Hook for subclasses that need a different creation wizard.
	return new NewWsLibraryWizard(config);
    }

    /**
     * new library
     */
    protected void newLibrary() {
	WsLibraryConfig config = getPropertiesConfig();
	NewWsLibraryWizard wizard = createNewLibraryWizard(config);
	WizardDialog dialog = new WizardDialog(getShell(), wizard);
	dialog.open();
	// Only an OK return adds the wizard's library; it is appended to mElements, added under the
	// root, selected, and expanded one level so its jars are visible. Nothing is written through
	// the library manager here.
	if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
	    WsLibrary library = wizard.getWsLibrary();
	    mElements.add(library);
	    mTreeViewer.add(mParentElement, library);
	    mTreeViewer.setSelection(new StructuredSelection(library));
	    mTreeViewer.expandToLevel(library, 1);
	}
    }

    /**
     * Create the edit library wizard
     * @param config the library configure
     * @param library the edit library instance
     * @return the edit library wizard
     */
    protected EditWsLibraryWizard createEditLibraryWizard(WsLibraryConfig config, WsLibrary library) {
	// Hook for subclasses that need a different edit wizard.
	return new EditWsLibraryWizard(config,library);
    }
    
    /**
     * Edit library
     */
    protected void editLibrary() {
	WsLibrary library = getSelectedWsLibrary();
	if (library != null) {
		WsLibraryConfig config = getPropertiesConfig();
	    EditWsLibraryWizard wizard = createEditLibraryWizard(config,library);
	    WizardDialog dialog = new WizardDialog(getShell(), wizard);
	    dialog.open();
	    if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
	    	// The wizard's result replaces the edited object in both the list and the tree, rather
	    	// than the old object being changed in place.
	    	replaceElement(library,wizard.getWsLibrary());
	    }
	}	
    }
    
    /**
     * replace the element
     * @param oldElement the old element
     * @param newElement the new element
     */
    protected void replaceElement(Object oldElement, Object newElement) {
	// Precondition: oldElement must be in mElements (found by equals); the assert checks this only
	// when assertions are enabled.
	int idx = mElements.indexOf(oldElement);
	assert (idx != -1);
	mElements.set(idx,newElement);
	// The expanded state is read before removal because it is lost once the node is removed; it is
	// then reapplied to the new node.
	boolean isExpanded = mTreeViewer.getExpandedState(oldElement);
	mTreeViewer.remove(oldElement);
	// The sorter places the new node by its label, so it need not land where the old one was.
	mTreeViewer.add(mParentElement, newElement);
	if (isExpanded) {
		mTreeViewer.expandToLevel(newElement, 1);
	}
	mTreeViewer.setSelection(new StructuredSelection(newElement));
    }
    
    /**
     * remove a selected library
     */
    protected void removeLibrary() {
	WsLibrary library = getSelectedWsLibrary();
	if (library != null) {
		WsLibraryConfig config = getPropertiesConfig();
		// The stored entry is deleted by name first, then the library is taken out of the list and
		// the tree.
		config.getWsLibraryManager().removeWsLibrary(library.getName());
	    // The index is taken before removal to pick the next selection. With [A,B,C], removing B
	    // (index 1) leaves size 2 and selects C; removing C (index 2) sets index to 1 and selects
	    // B. Removing the last library leaves nothing selected.
	    int index = mElements.indexOf(library);
	    mElements.remove(library);
	    mTreeViewer.remove(library);
	    int size = mElements.size();
	    if (mElements.size() > 0) {
		if (index < size) {
		    // select the next library if there is one
		} else {
		    // select the last library if there are more libraries
		    // and the index >= size
		    index = size - 1;
		}
		mTreeViewer.setSelection(new StructuredSelection(mElements.get(index)));
	    }
	}
    }    
    
    /**
     * update button state
     */
    private void updateButtonState() {
	// Both buttons are enabled only when the first selected element is a library; selecting a jar
	// row disables them.
	boolean valid = getSelectedWsLibrary() != null;
	mEditButton.setEnabled(valid);
	mRemoveButton.setEnabled(valid);
    }

    /**
     * Get the selected library
     * @return the selected library
     */
    protected WsLibrary getSelectedWsLibrary() {
	// Anything other than a WsLibrary, such as a jar File or an empty selection, yields null.
	Object selected = getSelectedElement();
	if (selected instanceof WsLibrary) {
	    return (WsLibrary) selected;
	}
	return null;
    }
    
    /**
     * Get the selected element
     * @return the selected element
     */
    protected Object getSelectedElement() {
	ISelection selection = mTreeViewer.getSelection();
	if (selection instanceof IStructuredSelection) {
	    // Only the first element of a multi-row selection is used; an empty selection returns
	    // null.
	    return ((IStructuredSelection)selection).getFirstElement();
	} 
	return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(IWorkbench workbench) {
    }

    /**
     * The library label provider
     */
    public static class LibraryLabelProvider implements ILabelProvider {

	public Image getImage(Object element) {
	    if (element instanceof File) {
		File file = (File) element;
		// Names ending in jar or zip get the JDT archive icon; any other file gets the workbench
		// file icon.
		if (file.getName().endsWith("jar")||file.getName().endsWith("zip")) {
		    return JavaUI.getSharedImages().getImage(
			    "org.eclipse.jdt.ui.jar_obj.gif");
		}
		return PlatformUI.getWorkbench().getSharedImages().getImage(
			"IMG_OBJ_FILE");
	    } else if (element instanceof WsLibrary) {
	    	// Library rows get the JDT library icon, and any other element gets no image.
	    	return JavaUI.getSharedImages().getImage(
		    "org.eclipse.jdt.ui.library_obj.gif");
	    }
	    return null;
	}

	public String getText(Object element) {
	    if (element instanceof File) {
		// A jar row reads as its name followed by its folder, e.g. "a.jar - /opt/lib".
		return ((File)element).getName() + " - " + ((File)element).getParentFile().getAbsolutePath();
	    } else if (element instanceof WsLibrary) {
	    	WsLibrary library = (WsLibrary) element;
	    	return library.getName();
	    }
	    // Falls back to toString for elements that are neither files nor libraries.
	    return element.toString();
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
	}

	public boolean isLabelProperty(Object element, String property) {
	    // Returning false means that no property change forces a label refresh.
	    return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

    }

    /**
     * The Content provider class for the preferences
     */
    class LibraryContentProvider implements
	    ITreeContentProvider {

	/**
	 * A library's children are its jar list as an array; every other element is a leaf and returns
	 * null.
	 */
	public Object[] getChildren(Object element) {
	    if (element instanceof WsLibrary) {
		List jars = ((WsLibrary) element).getLibraryJars();
		return jars.toArray();
	    }
	    return null;
	}

	public Object[] getElements(Object inputElement) {
	    // Ignores the input and returns the current contents of mElements, so the viewer shows
	    // whatever the handlers have put there.
	    return mElements.toArray();
	}

	public Object getParent(Object element) {
	    // No parent mapping is kept, so the viewer cannot walk up from a jar to its library.
	    return null;
	}

	public boolean hasChildren(Object element) {
	    if (element instanceof WsLibrary) {
		// A library shows an expand arrow only when its jar list is non-empty.
		return (((WsLibrary) element).getLibraryJars().size() > 0);
	    }
	    return false;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
    }
    
    /**
     * the library sorter class
     */
    static class LibrarySorter extends ViewerSorter {
	
        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
         */	
	public int compare(Viewer viewer, Object e1, Object e2) {
	    // Rows are ordered by their label text through the sorter's collator, both the libraries
	    // at the top level and the jars within each library; without a label provider every pair
	    // compares equal and the order is left as is.
	    if (viewer instanceof ContentViewer) {
	        IBaseLabelProvider prov = ((ContentViewer) viewer)
	                                  .getLabelProvider();
	        if (prov instanceof ILabelProvider) {
	            ILabelProvider lprov= (ILabelProvider) prov;
	            String name1 = lprov.getText(e1);
	            String name2 = lprov.getText(e2);
	            return collator.compare(name1, name2);
	        }
	    }
	    return 0;
	}  
    }

}
