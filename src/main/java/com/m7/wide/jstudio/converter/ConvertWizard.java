/*
 * Abstract base for conversion wizards: the first page asks for the file, and a controller built
 * for that file's URL supplies the later pages and does the conversion. The controller is rebuilt
 * whenever the chosen URL changes. Finishing converts to the page's output URL and then opens the
 * result.
 */
package com.m7.wide.jstudio.converter;

import com.m7.swing.wizard.WizardPage;
import com.m7.util.ObjectUtil;
import com.m7.wide.UrlMarker;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.jstudio.newwizards.NewArtifactWizard;

import java.io.IOException;
import java.net.URL;

import javax.swing.SwingUtilities;

public abstract class ConvertWizard extends NewArtifactWizard
{
    private SelectFilePage mSelectFilePage;
    private URL mLocationUrl;
    private ConvertController mController;

    public abstract ConvertController createConverterController(URL url);

    public abstract String getTitle();

    /**
     * The controller is made lazily and rebuilt when the chosen URL changes; the old controller's
     * pages are released first, so pages from both never exist at once.
     */
    public ConvertController getConverterController()
    {
        if (!ObjectUtil.equalObjects(mLocationUrl, mSelectFilePage.getFileUrl())
            || mController == null)
        {
            mLocationUrl = mSelectFilePage.getFileUrl();
            if (mController != null)
            {
                mController.releasePages();
            }
            mController = createConverterController(mLocationUrl);
            mController.constructPages();
        }
        return mController;
    }

    public WizardPage getPropertiesPage()
    {
        return getConverterController().getPropertiesPage();
    }

    public WizardPage getFormPage(int index)
    {
        return getConverterController().getFormPage(index);
    }

    /**
     * On IOException the message is shown and false keeps the wizard open. The converted file is
     * opened later on the event thread, after the wizard returns.
     */
    public boolean performFinish()
    {
        URL convertedUrl = mSelectFilePage.getConvertedUrl();
        try
        {
            getConverterController().convert(convertedUrl);
        }
        catch (IOException ex)
        {
            MessageDialog.showError(ex.getMessage());
            return false;
        }
        final UrlMarker marker = new UrlMarker(convertedUrl, getPlugin()
            .getWebApp());
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                marker.open();
            }
        });
        return true;
    }

    public boolean performCancel()
    {
        // Nothing to cancel when the user leaves before any controller was created.
        if (mController != null)
        {
            mController.cancel();
        }
        return true;
    }

    public boolean needsProgress()
    {
        return true;
    }

    /**
     * Only the file selection page is added here; the other pages come from the controller through
     * getPropertiesPage and getFormPage.
     */
    public void addPages()
    {
        mSelectFilePage = new SelectFilePage(getPlugin().getWebApp(), getTitle());
        addPage(mSelectFilePage);
    }
}
