package com.m7.swing.wizard;

import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.ImageCache;

import java.awt.Dimension;
import java.awt.Image;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * A set of wizard pages. This class is abstract.
 * The abstract method performFinish() gets invoked when the user presses the Finish
 * button.
 *
 */
public abstract class Wizard
{
        /**
         * The container dialog that pages can access.
         */
        private WizardDialog mContainer=null;
        /**
         * The list of wizard pages
         */
        private List mPages=new ArrayList();
        /**
         * Indicates whether this wizard has help support
         */
        private boolean mIsHelpAvailable=false;
        /**
         * The default page image url
         */
        private URL mDefaultImageUrl;
        /**
         * The default page image
         */
        private ImageIcon mDefaultImage = null;
        /**
         * The window title
         */
        private String mWindowTitle=null;
        /**
         * The help id
         */
        private String mHelpId=null;

		/**
         * Creates a new wizard with no pages.
         */
        protected Wizard()
        {
        }
        /**
         * Performs Finish processing.
         *
         * @return true indicates that the container can finish. Returning false
         * prevents the container from closing.
         */
        public abstract boolean performFinish();

        /**
         * Adds the given page to this wizard.
         *
         * The page is added to the end of this wizard's page list.
         *
         * @param newPage the new page
         */
        public void addPage(WizardPage newPage)
        {
                // The current size is the one index List.add accepts as "append at end".
                addPage(newPage, mPages.size());
        }
        /**
         * Adds the given page to this wizard.
         *
         * The page is inserted into this wizard's page list at the specified
         * position.  The page currently at that position, and any subsequent pages,
         * move down (their page numbers all increase by one).
         * The page contents are created if the page has no components yet.
         *
         * @param newPage the page to add
         * @param position the position of the page in the list
         */
        public void addPage(WizardPage newPage, int position)
        {
                // The position must lie in 0..size, or List.add throws IndexOutOfBoundsException
                // before the page is bound to this wizard, leaving nothing changed. The list
                // allows duplicates, so adding the same page twice lists it twice.
                mPages.add(position, newPage);
                // The wizard is set before createContents runs, so the page already refers to this
                // wizard while building its components.
                newPage.setWizard(this);
                // Contents are built only for an empty page. A page that already has components,
                // for example one re-added after removePage, keeps them.
                if (newPage.getComponentCount() == 0)
                        newPage.createContents();
        }
        /**
         * Removes the given page from this wizard.
         *
         * @param page the page to remove
         */
        public void removePage(WizardPage page)
        {
                // Removes only the first matching entry. The page keeps its wizard reference and
                // its components.
                mPages.remove(page);
        }
        /**
         * Returns the page with the given name, or <code>null</code>
         * if none.
         *
         * @return the wizard page with the given name, or null if none
         * @see WizardPage#getName
         */
        public WizardPage getPage(String pageName)
        {
                int index = getPageIndex(pageName);

                if (index < 0) return null;

                return (WizardPage) mPages.get(index);
        }
        /**
         * Returns the index of the page with the given name, or <code>-1</code>
         * if none.
         *
         * @return the index of wizard page with the given name, or -1 if none
         * @see WizardPage#getName
         * @see #getPage
         */
        public int getPageIndex(String pageName)
        {
                WizardPage page;
                for (int i = 0; i < mPages.size(); ++i) {
                        page = (WizardPage) mPages.get(i);
                        String currentPageName=page.getName();
                        // A page with a null name never matches, so a null lookup always yields
                        // -1. With duplicate names the first page in list order wins.
                        if (currentPageName != null && currentPageName.equals(pageName))
                                return i;
                }
                return -1;
        }
        public java.awt.Dimension getPreferredPageDimension()
        {
          // The default gives no preferred size; subclasses may override this to return one.
          return null;
        }
        /**
         * Indicates whether the container should allow the user to finish the wizard
         * now.
         *
         * @return true if all pages are complete, and false otherwise
         */
        public boolean canFinish()
        {
                // With no pages the loop never runs, so an empty wizard can always finish. The
                // check stops at the first incomplete page.
                Iterator iterator = mPages.iterator();
                while (iterator.hasNext())
                        if (!((WizardPage) iterator.next()).isPageComplete())
                                return false;
                return true;
        }
        /**
         * Returns the container of this wizard.
         *
         * @return the wizard container, or <code>null</code> if it
         * does not have one.
         */
        public WizardDialog getWizardDialog()
        {
                return mContainer;
        }
        /**
         * Sets the container of this wizard.
         *
         * @param wizardContainer the wizard container
         */
        public void setWizardDialog(WizardDialog wizardContainer)
        {
                mContainer = wizardContainer;
        }
        /**
         * Returns the default page image URL.
         *
         * @return the default page image URL
         */
        public URL getDefaultPageImageUrl() {
                return mDefaultImageUrl;
        }
         /**
         * Returns the default page image.
         *
         * @return the default page image
         */
        public ImageIcon getDefaultPageImage() {
                return mDefaultImage;
        }

        public void setDefaultPageImageUrl(URL imageUrl) {
                   // The URL and the icon are replaced together, so both getters describe the same
                   // image; the icon is rebuilt on every call.
                   mDefaultImageUrl=imageUrl;
                   Image img=ImageCache.getImage(this,imageUrl,true);
                   mDefaultImage=new ImageIcon(img);
        }
        /**
         * Returns the page following the given page, or null if there is none.
         *
         * @param page a page that belongs to this wizard
         * @return the next page, or <code>null</code> if no next page
         */
        public WizardPage getNextPage(WizardPage page) {
                // indexOf finds the first equal entry. A page not in this wizard gives -1 and so
                // null, never the first page.
                int index = mPages.indexOf(page);
                if (index == mPages.size() - 1 || index == -1) {
                        // last page or page not found
                        return null;
                }
                return (WizardPage) mPages.get(index + 1);
        }
        /**
         * Returns the number of pages in this wizard
         *
         * @return the number of pages in this wizard
         */
        public int getPageCount() {
                return mPages.size();
        }
        /**
         * Returns the pages in this wizard. The current implementation returns
         * the pages in list order.
         *
         * @return the array of wizard pages, possibly empty
         */
        public WizardPage[] getPages() {
                // The returned array is new, so changing it does not alter the page list; the page
                // objects themselves are shared.
                return (WizardPage[])mPages.toArray(new WizardPage[mPages.size()]);
        }
        /**
         * Returns the page preceding the given page, or null if there is none.
         *
         * @param page a page that belongs to this wizard
         * @return the previous page, or <code>null</code> if no previous page
         */
        public WizardPage getPreviousPage(WizardPage page) {
            int index = mPages.indexOf(page);
            // A page not in this wizard gives -1 and so null, never the last page.
            if (index == 0 || index == -1) {
                // first page or page not found
                return null;
            }
            return (WizardPage) mPages.get(index - 1);
        }
        /**
         * Returns the first page of this wizard.
         *
         * @return the first page of this wizard, or <code>null</code> if
         *         this wizard does not have any pages
         */
        public WizardPage getStartingPage() {
                if (mPages.size() == 0)
                        return null;
                return (WizardPage) mPages.get(0);
        }
        /**
         * Returns the title for this wizard's window.
         *
         * @return the window title, or <code>null</code> not set
         */
        public String getWindowTitle()
        {

            return mWindowTitle;
        }
        /**
         * Indicates whether this wizard has help.
         *
         * @return <code>true</code> indicates that this wizard provides help,
         * and <code>false</code> indicates that it does not
         */
        public boolean isHelpAvailable()
        {
            return mIsHelpAvailable;
        }
        /**
         * Indicates whether this wizard requires that the Previous and
         * Next buttons be shown.
         *
         * @return <code>true</code> if the previous and next buttons are required
         */
        public boolean needsPreviousAndNextButtons()
        {
                // This is based on the current count, so a single-page wizard hides Back/Next
                // until a second page is added.
                return mPages.size() > 1;
        }
        /**
         * Indicates whether this wizard needs a progress indicator.
         *
         * @return <code>false</code> in the current implementation
         */
        public boolean needsProgress()
        {
                return false;
        }
        /**
         * Sets or clears this wizard's help support.
         *
         * @param b <code>true</code> to enable help, and <code>false</code> to disable it
         */
        public void setHelpAvailable(boolean b){
                mIsHelpAvailable=b;

        }
        /**
         * Sets the help id.
         *
         * @param helpId the help id
         */
        public void setHelpId(String helpId)
        {
            mHelpId=helpId;
            // Help is on exactly when an id is given; passing null turns it off.
            setHelpAvailable(helpId!=null);
        }

        /**
         * Sets the title for this wizard's window.
         * Usually the title is set on a newly-created empty wizard before it is added
         * to a wizard container like a dialog.
         *
         * @param newTitle the window title
         */
        public void setWindowTitle(String newTitle)
        {

            mWindowTitle=newTitle;
            // Before a dialog is attached, only the field changes.
            if(mContainer!=null)
                mContainer.updateWindowTitle();
        }
         public void performHelp() {
            // Passes the id as stored; it stays null unless setHelpId was called, even if
            // setHelpAvailable(true) was used.
            WideEnv.getEnv().showHelp(mHelpId);
          }
          public boolean performCancel() {
            // The default always allows cancelling; subclasses override this to refuse.
            return true;
          }
           /**
         * The current implementation of this <code>Wizard</code> method
         * does nothing.
         */
        public void dispose()
        {
        }
        
}
