/*
 * Shows a titled dialog with a checkbox list of arbitrary objects, labelled by toString and
 * sorted, plus Select All and Deselect All buttons. The caller passes all elements and the
 * initially checked ones, and createDialogArea builds the table and applies both. Pressing OK
 * copies the viewer's checked elements back, so getSelectedList returns them.
 */
package com.m7.wide.eclipse.project.facet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CheckedListDialog extends TitleAreaDialog
{

   private String mTitle = ""; //$NON-NLS-1$
   private String mMessage = ""; //$NON-NLS-1$
   /**
    * All elements shown in the table, passed as the viewer input.
    */
   private Object[] mElements = null;
   /**
    * Initially checked elements, replaced with the checked set only when OK is pressed.
    */
   private Object[] mSelectedElements;
   private CheckboxTableViewer mViewer;

   public CheckedListDialog(Shell parentShell, Object[] elements, Object[] selectedElements, String title,
      String message)
   {
      super(parentShell);
      mElements = elements;
      mSelectedElements = selectedElements;
      mTitle = title;
      mMessage = message;
   }

   /**
    * Before OK, or if the dialog is closed another way, this still returns the array passed to the
    * constructor.
    */
   public Object[] getSelectedList()
   {
      return mSelectedElements;
   }

   protected void buttonPressed(int buttonId)
   {
      // The checked elements must be read before super.buttonPressed, which for OK closes the
      // dialog and disposes the table.
      if (buttonId == IDialogConstants.OK_ID)
      {
         mSelectedElements = mViewer.getCheckedElements();
      }
      super.buttonPressed(buttonId);
   }

   protected Control createDialogArea(Composite parent)
   {
      Composite composite = (Composite) super.createDialogArea(parent);
      getShell().setText(mTitle);
      setTitle(mTitle);
      setMessage(mMessage);
      Composite inner = new Composite(composite, SWT.NONE);
      // Two columns: the checkbox table on the left and the button column on the right.
      GridLayout innerLayout = new GridLayout();
      innerLayout.numColumns = 2;
      inner.setLayout(innerLayout);

      inner.setFont(parent.getFont());
      mViewer = CheckboxTableViewer.newCheckList(inner, 2176);
      mViewer.getTable().setFont(parent.getFont());
      GridData gd = new GridData(GridData.FILL_BOTH);
      gd.grabExcessHorizontalSpace = true;

      mViewer.getTable().setLayoutData(gd);

      mViewer.setLabelProvider(new FileTableLabelProvider());
      mViewer.setContentProvider(new FileContentProvider());
      // ViewerSorter orders rows by their label text, which here is each element's toString.
      mViewer.setSorter(new ViewerSorter());
      Composite buttonComposite = createSelectionButtons(inner);
      gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
      buttonComposite.setLayoutData(gd);
      gd = new GridData(GridData.FILL_BOTH);
      inner.setLayoutData(gd);
      // The input must be set before checking, since the viewer can only check elements it already
      // shows.
      mViewer.setInput(mElements);
      mViewer.setCheckedElements(mSelectedElements);
      return composite;
   }

   protected void createButtonsForButtonBar(Composite parent)
   {
      // Only OK is created, so the dialog has no Cancel button.
      createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
   }

   // Create the selection buttons in the listComposite.
   protected Composite createSelectionButtons(Composite composite)
   {
      Composite buttonComposite = new Composite(composite, SWT.RIGHT);
      GridLayout layout = new GridLayout();
      layout.numColumns = 1;
      buttonComposite.setLayout(layout);
      buttonComposite.setFont(composite.getFont());
      GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END);
      data.grabExcessHorizontalSpace = true;
      composite.setData(data);

      Button selectButton = new Button(buttonComposite, SWT.PUSH);
      selectButton.setText("Select All"); //$NON-NLS-1$
      data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
      selectButton.setLayoutData(data);

      SelectionListener listener = new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            // Select All checks every element the content provider yields for the current input,
            // which is the whole elements array.
            Object[] viewerElements = ((IStructuredContentProvider) mViewer.getContentProvider()).getElements(mViewer
               .getInput());
            mViewer.setCheckedElements(viewerElements);
         }
      };
      selectButton.addSelectionListener(listener);

      Button deselectButton = new Button(buttonComposite, SWT.PUSH);
      deselectButton.setText("Deselect All"); //$NON-NLS-1$
      data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
      deselectButton.setLayoutData(data);
      listener = new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            // An empty array unchecks everything.
            mViewer.setCheckedElements(new Object[0]);
         }
      };

      deselectButton.addSelectionListener(listener);

      return buttonComposite;
   }

   /**
    * Labels each element by toString in every column, with no image; a null element would throw
    * here.
    */
   static class FileTableLabelProvider implements ITableLabelProvider
   {

      public Image getColumnImage(Object element, int columnIndex)
      {
         return null;
      }

      public String getColumnText(Object element, int columnIndex)
      {
         return element.toString();
      }

      public void addListener(ILabelProviderListener listener)
      {
      }

      public void dispose()
      {
      }

      public boolean isLabelProperty(Object element, String property)
      {
         return false;
      }

      public void removeListener(ILabelProviderListener listener)
      {
      }
   }

   /**
    * Hands the viewer input back as the element array, so the input must already be an Object[].
    */
   static class FileContentProvider implements IStructuredContentProvider
   {

      /*
       * (non-Javadoc)
       * 
       * @see org.eclipse.jface.viewers.IContentProvider#dispose()
       */
      public void dispose()
      {
      }

      /*
       * (non-Javadoc)
       * 
       * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
       */
      public Object[] getElements(Object inputElement)
      {
         return (Object[]) inputElement;
      }

      /*
       * (non-Javadoc)
       * 
       * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
       *      java.lang.Object, java.lang.Object)
       */
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
      {
      }
   }
}
