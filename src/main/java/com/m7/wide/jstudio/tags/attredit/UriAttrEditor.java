/*
 * Edits an attribute whose value is a URI: a file chooser, limited to the web app's content roots,
 * picks a file. The chosen file becomes either a web-app absolute URI or a URI relative to the
 * folder of the document's base file, and isAbsolute decides which. createEditorComponents can add
 * a new-page button, which runs a wizard looked up by reflection and stores the created file's URI
 * through the same makeRelative conversion. Navigation opens remote URIs in a browser, jumps to
 * same-document anchors, opens a matching static include in place, or opens a marker at the
 * resolved URL.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.util.BrowserLauncher;
import com.m7.util.ExtensionFileFilter;
import com.m7.util.FileUtil;
import com.m7.util.ReflectionUtil;
import com.m7.util.StringUtil;
import com.m7.util.SwingUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.Marker;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.doceditor.marker.ElemMarker;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.Util;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentMetaData;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.filechooser.FileFilter;

import org.eclipse.core.resources.IResource;

public class UriAttrEditor
    extends DefaultAttrEditor
{
    /**
     * When true, createEditorComponents adds the new-page button even for adopted elements and for
     * extension lists that are not all web-page extensions.
     */
    private boolean mAllowCreatePage;

    public UriAttrEditor(DocumentElement elem, TagAttribute ta)
    {
        super(elem, ta);
    }

    public void setAllowCreatePage(boolean allow)
    {
        mAllowCreatePage = allow;
    }

    /**
     * Roots given to the file chooser in chooseUri, taken from the content folders of the
     * element's web app.
     */
    protected URL[] getRootUrls()
    {
        return getElement().getDocument().getWebApp().getFolderMapper()
            .getContentUrls(true);
    }

    /**
     * A subtype variation, when present, decides alone: "absolute" gives true and any other
     * variation gives false, whatever the editor param says. Only without a variation is the
     * attribute's editor param flag used.
     */
    protected boolean isAbsolute()
    {
        String variation = getAttribute().getSubTypeVariation();
        boolean isAbsolute;
        if (variation != null)
            isAbsolute = variation.equals("absolute");
        else
            isAbsolute = (getAttribute() != null
                          && getAttribute().getEditorParam());
        return isAbsolute;
    }

    /**
     * Converts a file URL into attribute text. In absolute mode, or when the document's base URL
     * is not a local file, the folder mapper makes a web-app absolute URI. Otherwise the URI is
     * made relative to the document's folder; for a document /app/pages/a.jsp, a file under
     * /app/img is expressed relative to /app/pages.
     */
    protected String makeRelative(URL url)
    {
        Document document = getElement().getDocument();
        WebAppFolderMapper mapper = document.getWebApp().getFolderMapper();
        if (isAbsolute()) {
            return mapper.makeAbsoluteUri(url);
        }
        File docBaseFile = UrlUtil.getUrlFile(document.getBaseUrl());
        if (docBaseFile != null) {
            File docDir = docBaseFile.getParentFile();
            return mapper.makeRelative(FileUtil.getFileUrl(docDir), url);
        }
        else {
            return mapper.makeAbsoluteUri(url);
        }
    }

    /**
     * Resolution goes through the web app against the document's base URL, so relative values are
     * read from the document's own location.
     */
    public URL resolveUri(String uri)
    {
        Document doc = getElement().getDocument();
        return doc.getWebApp().resolveUri(doc.getBaseUrl(), uri);
    }

    /**
     * Only subtypes ending in "image-uri" get an extension list, read from the resource key
     * imageChooserExtensions. Any other subtype returns null, which means no chooser filter and,
     * in isWebPageUriEditor, false.
     */
    protected String getFileExtensions()
    {
        String subType = getAttribute().getSubType();
        if (subType != null && subType.endsWith("image-uri")) {
            return NitroxResourceUtil.getInstance().getMessage
                (ResourceKeys.baseName(), "imageChooserExtensions");
        }
        else {
            return null;
        }
    }

    /**
     * True only when an extension list exists and every entry counts as a web-page extension for
     * the web app's type. A single non-page extension gives false.
     */
    private boolean isWebPageUriEditor()
    {
        List extensions = StringUtil.strToList
            (getFileExtensions(), ',', true);
        if (extensions == null) {
            return false;
        }
        String appType = getElement().getDocument().getWebApp()
            .getMetaData().getAppType();
        for (int i = 0, n = extensions.size(); i < n; i++) {
            String extension = (String)extensions.get(i);
            if (!DocumentMetaData.isWebPageFileExtension(extension, appType)) {
                return false;
            }
        }
        return true;
    }

    private FileFilter getFileFilter()
    {
        String extensions = getFileExtensions();
        if (extensions == null) {
            return null;
        }
        else {
            return new ExtensionFileFilter(StringUtil.strToList
                (extensions, ',', true), null);
        }
    }

    /**
     * Any URI starting with "#" returns true, even when no anchor matches, so navigateAttr stops
     * there instead of resolving it as a file. The scan does not stop at a match: every <a> whose
     * fixed name equals the text after "#" is opened.
     */
    private boolean navigateAnchor(String uri)
    {
        if (!uri.startsWith("#")) {
            return false;
        }
        String anchorName = uri.substring(1);
        DocumentElement elem = getElement();
        // The range covers the whole document, from offset 0 to its length, and only tag elements
        // are visited.
        Range range = new Range(0, elem.getDocument().getLength());
        ElementIterator iter = elem.getDocument().getElementIterator
            (range, ElementIterator.SHOW_TAGS, null);
        while (iter.hasNext()) {
            DocumentElement iterElem = iter.nextElement();
            if (!ElementUtil.isSameTag(iterElem, null, "a")) {
                continue;
            }
            String name = ElementUtil.getFixedAttrValue(iterElem, "name");
            if (name != null && name.equals(anchorName)) {
                new ElemMarker(iterElem).open();
            }
        }
        return true;
    }

    /**
     * Runs the new-page wizard, then stores the created file's URI and reports the change. Any
     * exception while finding or invoking the wizard is logged, and the attribute is left
     * unchanged.
     */
    private void handleCreatePage()
    {
        WebApp webApp = getElement().getDocument().getWebApp();
        File file;
        try {
            // the wizard lives in the jsp module, so it is looked up by reflection
            file = (File)ReflectionUtil
                .findMethod(getClass().getClassLoader(),
                            "com.m7.wide.jsp.newwizards.NewJSPFileWizard",
                            "interact",
                            new String[] {
                                WebApp.class.getName(),
                                Boolean.TYPE.getName()
                            })
                .invoke(null, new Object[] { webApp, new Boolean(false) });
        }
        catch (Exception e) {
            LogMgr.getUnhandledExceptionLogger()
                .error("UriAttrEditor.handleCreatePage", e);
            return;
        }
        if (file == null) { // user probably pressed cancel
            return;
        }
        // Same conversion as chooseUri, except that a null result stores nothing here instead of
        // falling back to the raw file URL.
        String uri = makeRelative(FileUtil.getFileUrl(file));
        AttributeValue newVal;
        try {
            newVal = (uri != null) ? new AttributeValue(uri) : null;
        }
        finally {
        }
        if (newVal != null) {
            // The value is stored before attrChanged runs, so the change is reported only after
            // the new value is in place.
            setValue(newVal);
            attrChanged();
        }
    }

    public boolean hasCustomEditor() { return true; }

    /**
     * The button is added when it is allowed explicitly, or when the element is not adopted and
     * its extensions are all web-page extensions. Its action calls handleCreatePage.
     */
    public List createEditorComponents()
    {
        List components = super.createEditorComponents();
        if (mAllowCreatePage
            || (!getElement().isAdopted() && isWebPageUriEditor()))
        {
            Image image = ImageCache.getImage
                (getElement().getDocument(), NEW_PAGE_ICON,
                 ResourceKeys.baseClass());
            // The second argument is 0 while editing inside a table and 2 otherwise.
            JButton button = SwingUtil.createCompactButton
                (new ImageIcon(image),
                 isTableEditing() ? 0 : 2);
            button.setToolTipText(NitroxResourceUtil.getInstance()
                                  .getMessage(ResourceKeys.baseName(),
                                              "uriAttrEdit.newPage"));
            button.addActionListener
                (new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            handleCreatePage();
                        }
                    });
            components.add(button);
        }
        return components;
    }

    /**
     * Opens the chooser at the current fixed value and returns null when no file is chosen, so a
     * cancelled chooser produces no new value.
     */
    public AttributeValue customEdit()
    {
        AttributeValue attrVal = getValue();
        DocumentElement elem = getElement();
        String initialUri = (attrVal != null)
            ? ElementUtil.getFixedAttrValue(elem, attrVal) : null;
        String uri = chooseUri(initialUri);
        if (uri == null) {
            return null;
        }
        return new AttributeValue(uri);
    }

    /**
     * The chooser starts at the resolved file only when it exists locally; otherwise it starts
     * from null. A file whose URL cannot be formed yields null. When makeRelative gives null, the
     * full file URL string is used instead.
     */
    protected String chooseUri(String initialUri)
    {
        String uri = null;
        try {
            File initialFile = null;
            if (initialUri != null) {
                URL initialUrl = resolveUri(initialUri);
                if (initialUrl != null) {
                    File dir = UrlUtil.getUrlFile(initialUrl);
                    if (dir != null && dir.exists()) {
                        initialFile = dir;
                    }
                    else {
                        initialFile = null;
                    }
                }
            }
            File file = WideEnv.getEnv().getDialogManager()
                .chooseFile(initialFile, getFileFilter(), getRootUrls(),
                            null);
            if (file != null) {
                URL fileUrl = file.toURL();
                uri = makeRelative(fileUrl);
                if (uri == null) {
                    uri = fileUrl.toString();
                }
            }
        }
        catch (MalformedURLException e) {}
        return uri;
    }

    public boolean isNavigable() { return true; }

    /**
     * Not navigable when the web app reports the URI as mapped. For include elements, it is also
     * not navigable when the include URL has no matching workspace resource. Note that this check
     * uses the element's include URL, not the attribute text.
     */
    public boolean isValueNavigable()
    {
        // Without a usable URI, fall back to the default behaviour.
        DocumentElement elem = getElement();
        String uri = ElementUtil.getFixedUriAttrValue(elem, getValue());
        if (uri == null)
            return super.isValueNavigable();
        boolean isLocal = true;
        if (elem instanceof IncludeElem)
        {
            URL url = ((IncludeElem)elem).getIncludeUrl();
            IResource resource = Util.UrlToResource(null,url);
            if(resource == null)
            	isLocal = false;
        }
        return isLocal &&
        	!getElement().getDocument().getWebApp().isMappedUri(uri);
    }

    /**
     * Cases are tried in order: a remote URI opens in a browser (an IOException is ignored), then
     * a "#" anchor, then resolution. An unresolvable URI does nothing.
     */
    public void navigateAttr()
    {
        DocumentElement elem = getElement();
        String uri = ElementUtil.getFixedUriAttrValue(elem, getValue());
        if (uri == null) {
            super.navigateAttr();
            return;
        }
        if (UrlUtil.isRemote(uri)) {
            try {
                BrowserLauncher.displayURL(uri);
            }
            catch (IOException e) {
            }
            return;
        }
        if (navigateAnchor(uri)) {
            return;
        }
        URL url = resolveUri(uri);
        if (url == null) {
            return;
        }
        // A static include whose resolved URL equals its own include URL opens in place. Every
        // other case, dynamic includes included, opens a "simple" marker carrying the URL as
        // location.url.
        if (elem instanceof IncludeElem
            && ((IncludeElem)elem).isStaticInclude()
            && url.equals(((IncludeElem)elem).getIncludeUrl()))
        {
            DocEditorUtil.openIncluded((IncludeElem)elem, null);
        }
        else {
            Marker marker = new Marker("simple",
                                       elem.getDocument().getWebApp());
            marker.setAttributeValue
                ("location.url", url.toExternalForm());
            marker.open();
        }
    }

    // === Images ===

    private static final String NEW_PAGE_ICON = "newpage-small.gif";
}


/* =========================EOF:UriAttrEditor.java========================== */
