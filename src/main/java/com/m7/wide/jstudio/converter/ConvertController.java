package com.m7.wide.jstudio.converter;

import com.m7.swing.wizard.WizardPage;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DefaultDocument;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.RootElem;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.WebApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts a parsed document into tags of a tag library through wizard pages. There is one
 * properties page, plus one form page and one form fields page per form tag. The two form lists
 * are kept index-aligned.
 */
public abstract class ConvertController {

    private WebApp mWebApp;

    private ConvertWizard mWizard;

    private URL mLocationUrl;

    private Document mDocument;

    private ConvertPropertiesPage mPropertiesPage;

    private List mFormPages;

    private List mFormFieldsPages;

    public ConvertController(WebApp webApp, ConvertWizard wizard, URL locationUrl) {
        super();
        mWebApp = webApp;
        mWizard = wizard;
        mLocationUrl = locationUrl;
    }

    /**
     * @return Returns the document.
     */
    protected Document getDocument() {
        return mDocument;
    }

    /**
     * @return Returns the webApp.
     */
    protected WebApp getWebApp() {
        return mWebApp;
    }

    /**
     * Returns the new tag name (just the tag name, not the prefix) for the specified input tag.
     *
     * @param elem tag element
     * @return the new tag name (just the tag name, not the prefix) for the specified input tag.
     */
    public abstract String getNewTagName(DocumentElement elem);

    /**
     * @return Returns the prefix.
     */
    public abstract String getPrefix();

    /**
     * @return Returns the tagLibUID.
     */
    public abstract String getTagLibUID();

    protected abstract WizardPage createConvertFormPage(TagElem tag, int tagIndex);

    protected abstract WizardPage createConvertFormFieldsPage(TagElem tag, int formIndex);

    protected abstract ConvertPropertiesPage createPropertiesPage();

    protected abstract void convertProperties();

    protected abstract String getDocType();

    protected abstract void insertPageDirective();

    /**
     * Returns the prefix for the specified new tag name.
     * <p/>
     * If using multiple prefixes, this method needs to be overriden.
     *
     * @param tagName new tag name
     * @return the prefix for the specified new tag name.
     */
    public String getPrefix(String tagName) {
        return getPrefix();
    }

    /**
     * Returns the taglib UID for the specified new tag name.
     * <p/>
     * If using multiple taglibs, this method needs to be overriden.
     *
     * @param tagName new tag name
     * @return the taglib UID for the specified new tag name.
     */
    public String getTagLibUID(String tagName) {
        return getTagLibUID();
    }

    /**
     * Gets the value reference of the specified form
     *
     * @param formIndex form index
     * @return the value reference of the specified form
     * @see com.m7.wide.jstudio.converter.ConvertFormPage#getValueReference()
     */
    public ValueReference getValueReference(int formIndex) {
        // formIndex must be in range. Unlike getFormPage, there is no bounds check here.
        ConvertFormPage page = (ConvertFormPage) mFormPages.get(formIndex);
        return page.getValueReference();
    }

    /**
     * Returns all inputs of specified tag
     *
     * @param parent the parent tag
     * @return all inputs of specified tag
     */
    public List getFormInputs(DocumentElement parent) {
        List list = new ArrayList();
        addTags(parent, list);
        return list;
    }

    /**
     * Adds the input, select and textarea descendants of the specified parent to the list of tags.
     *
     * @param parent the parent tag element
     * @param list list of tags.
     */
    private void addTags(DocumentElement parent, List list) {
        // Walks all descendants in document order, including the children of matched tags. An
        // input is kept only when getNewTagName gives it a name. Select and textarea tags are
        // always kept.
        if (parent != null) {
            int n = parent.getChildrenCount();
            for (int i = 0; i < n; i++) {
                DocumentElement child = parent.getChild(i);
                // Type 3 is a start tag
                if (child.getType() == DocumentElement.TAG_ELEMENT) {
                    if (ElementUtil.isSameTag(child, null, "input")) {
                        if (getNewTagName(child) != null) {
                            list.add(child);
                        }
                    } else if (ElementUtil.isSameTag(child, null, "select")) {
                        list.add(child);
                    } else if (ElementUtil.isSameTag(child, null, "textarea")) {
                        list.add(child);
                    }
                }
                if (child.getChildrenCount() > 0) {
                    addTags(child, list);
                }
            }
        }
    }

    /**
     * Returns the new full name (tag name with prefix) for the specified tag.
     *
     * @param tag a tag element
     * @return the new full name (tag name with prefix) for the specified tag.
     */
    public String getNewTagFullName(TagElem tag) {
        String tagName = getNewTagName(tag);
        // For example, prefix "h" and new name "inputText" give "h:inputText".
        return getPrefix(tagName) + ":" + tagName;
    }

    /**
     * Tells whether the specified element must be converted. Form tags inside a form are decided
     * by the form pages, all other tags by the properties page.
     *
     * @param elem a tag element
     * @param formIndex the current form index
     * @return true if the tag must be converted, false otherwise or if elem is null.
     */
    private boolean convertTag(DocumentElement elem, int formIndex) {
        if (elem == null) {
            return false;
        }
        String tagName = ConvertUtil.getTagName(elem);
        if (tagName != null) {
            // Form-related tags outside any form (formIndex -1) are decided by the properties
            // page, like all other tags.
            if (formIndex >= 0 && isFormTag(tagName)) {
                if ("form".equalsIgnoreCase(tagName)) {
                    ConvertFormPage page = (ConvertFormPage) mFormPages.get(formIndex);
                    return page.convertTag("form");
                } else {
                    ConvertFormFieldsPage page = (ConvertFormFieldsPage) mFormFieldsPages
                            .get(formIndex);
                    return page.convertTag(elem);
                }
            } else {
                return mPropertiesPage.convertTag(tagName);
            }
        }
        return false;
    }

    private boolean isFormTag(String tagName) {
        if ("form".equalsIgnoreCase(tagName)) {
            return true;
        }
        if ("input".equalsIgnoreCase(tagName)) {
            return true;
        }
        if ("option".equalsIgnoreCase(tagName)) {
            return true;
        }
        if ("select".equalsIgnoreCase(tagName)) {
            return true;
        }
        if ("textarea".equalsIgnoreCase(tagName)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the properties page.
     *
     * @return the properties page.
     */
    public ConvertPropertiesPage getPropertiesPage() {
        return mPropertiesPage;
    }

    /**
     * @param i index
     * @return Returns the form page with index i.
     */
    public WizardPage getFormPage(int i) {
        // An out-of-range index returns null instead of throwing.
        if (i >= 0 && i < mFormPages.size()) {
            return (WizardPage) mFormPages.get(i);
        }
        return null;
    }

    /**
     * @param i index
     * @return Returns the form fields page with index i.
     */
    public WizardPage getFormFieldsPage(int i) {
        if (i >= 0 && i < mFormFieldsPages.size()) {
            return (WizardPage) mFormFieldsPages.get(i);
        }
        return null;
    }

    /**
     * Returns the first base element.
     *
     * @return the first base element.
     */
    public TagElem getBaseTag() {
        return ElementIteratorUtil.getFirstTag(mDocument, "base", null);
    }

    /**
     * Convert current file and saves it to convertedFile.
     *
     * @param convertedUrl url to save the result
     * @throws IOException
     */
    public void convert(URL convertedUrl) throws IOException {
        convertDocument();
        byte[] bytes = DocumentUtil.getDocSourceBytes(mDocument);
        File file = UrlUtil.getUrlFile(convertedUrl);
        // An existing file has its content replaced, and a missing one is created.
        if (file.exists()) {
            WideEnv.getEnv().setFileContent(file, new ByteArrayInputStream(bytes));
        } else {
            WideEnv.getEnv().createFile(file, new ByteArrayInputStream(bytes));
        }
    }

    /**
     * Cancel convertion when the wizard is closed.
     */
    public void cancel() {
    }

    /**
     * Returns true if the specified tag must not be inserted in the new document, as decided by
     * the form fields page of the current form.
     *
     * @param tag a tag element
     * @param formIndex the current form index
     * @return true if the specified tag must not be inserted in the new document.
     */
    private boolean skipTag(DocumentElement tag, int formIndex) {
        if (tag == null) {
            return false;
        }
        // Outside a form (formIndex -1), nothing is skipped.
        if (formIndex >= 0) {
            ConvertFormFieldsPage page = (ConvertFormFieldsPage) mFormFieldsPages.get(formIndex);
            return page.skipTag(tag);
        }
        return false;
    }

    /**
     * Converts the specified element
     *
     * @param elem the element to convert
     * @param formIndex the current form index
     * @return the converted element, or null if not converted.
     */
    private DocumentElement convertElement(DocumentElement elem, int formIndex) {
        // Type 4 is an end tag
        DocumentElement tag = elem;
        // An end tag is judged by its start tag, so both halves of a pair are converted or left
        // together.
        if (elem.getType() == DocumentElement.END_TAG_ELEMENT) {
            tag = ElementUtil.getStartTag(elem);
        }
        if (convertTag(tag, formIndex)) {
            String newTagName = getNewTagName(tag);
            // A converted end tag carries only the prefixed name, with no attributes.
            if (elem.getType() == DocumentElement.END_TAG_ELEMENT) {
                DocumentElement endTag = mDocument.createTagElement(4,
                        getPrefix(newTagName), newTagName);
                return endTag;
            }
            TagElem newElem = DocumentUtil.createTagByUniqueId(mDocument, getTagLibUID(newTagName),
                    newTagName);
            // Get conversion properties
            Map convertedValues = null;
            // Per-form attribute maps take precedence. The properties page is consulted only when
            // the form pages return nothing.
            if (formIndex >= 0) {
                if ("form".equalsIgnoreCase(newTagName)) {
                    convertedValues = ((ConvertFormPage) mFormPages.get(formIndex))
                            .getConvertedAttributes(elem);
                } else {
                    convertedValues = ((ConvertFormFieldsPage) mFormFieldsPages.get(formIndex))
                            .getConvertedAttributes(elem);
                }
            }
            if (convertedValues == null || convertedValues.isEmpty()) {
                convertedValues = mPropertiesPage.getConvertedAttributes(elem);
            }
            // Set attributes
            Map values = elem.getAttributeValues();
            if (!values.isEmpty()) {
                Iterator iter = values.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String attrName = (String) entry.getKey();
                    AttributeValue av;
                    // A converted value for an attribute replaces the original value under the
                    // original name. Otherwise the original value is copied, with two adjustments.
                    // A value equal to its own name, as in checked="checked", becomes "true" when
                    // the new tag defines that attribute. "class" becomes "styleClass" when the
                    // new tag defines styleClass.
                    if (convertedValues != null && convertedValues.containsKey(attrName)) {
                        av = (AttributeValue) convertedValues.get(attrName);
                    } else {
                        av = (AttributeValue) entry.getValue();
                        if (newElem.getTagDefinition().getAttribute(attrName) != null
                                && attrName.equals(av.getString())) {
                            av = new AttributeValue("true");
                        }
                        if ("class".equals(attrName)
                                && newElem.getTagDefinition().getAttribute("styleClass") != null) {
                            attrName = "styleClass";
                        }
                    }
                    newElem.setAttributeValue(attrName, av);
                }
            }
            // Convert properties
            if (convertedValues != null) {
                // Also adds converted attributes absent from the source element. Null values are
                // ignored here.
                Iterator iter = convertedValues.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    AttributeValue value = (AttributeValue) entry.getValue();
                    if (value != null) {
                        String attrName = (String) entry.getKey();
                        newElem.setAttributeValue(attrName, value);
                    }
                }
            }
            // When the new tag is not self-ended and the source has no end tag, the new tag is
            // returned inside a DocFragmentElem.
            if (newElem.isSelfEnded() || ElementUtil.getEndTag(elem) != null) {
                return newElem;
            } else {
                return new DocFragmentElem(newElem);
            }
        } else {
            // Check if we can convert properties
            Map convertedAttributes = mPropertiesPage.getConvertedAttributes(elem);
            if (convertedAttributes != null) {
                // The tag is not converted, so a childless clone is taken and given the converted
                // attributes. A null return makes the caller copy the element unchanged.
                DocumentElement newElem = elem.clone(false);
                Iterator iter = convertedAttributes.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String attrName = (String) entry.getKey();
                    AttributeValue av = (AttributeValue) entry.getValue();
                    newElem.setAttributeValue(attrName, av);
                }
                return newElem;
            }
        }
        return null;
    }

    /**
     * Get the index of the form page associated to this element. Returns -1 if this element is not
     * a form.
     *
     * @param elem XML element
     * @return the index of the form page associated to this element.
     */
    private int getFormIndex(DocumentElement elem) {
        TagDefinition td = elem.getTagDefinition();
        if (td != null) {
            String tagName = td.getName();
            if ("form".equalsIgnoreCase(tagName)) {
                int n = mFormPages.size();
                for (int i = 0; i < n; i++) {
                    ConvertFormPage page = (ConvertFormPage) mFormPages.get(i);
                    // Matches the element against each form page's form tag. This gives -1 for
                    // non-form elements and for forms without a page.
                    if (elem.equals(page.getFormTag())) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Converts a copy of elem.
     *
     * @param parent the tag parent
     * @param elem the tag to convert
     * @return the converted tag.
     */
    protected DocumentElement convertElement(DocumentElement parent, DocumentElement elem) {
        // Hook for subclasses. By default the copy is returned as given.
        return elem;
    }

    protected void postTraverseAndCopy(DocumentElement newElem) {
        // Does nothing
    }

    /**
     * Traverses <code>elem</code>, convert each tag found at a time and copy it in
     * <code>newElem</code>.
     *
     * @param elem tag to traverse
     * @param newElem element receiving the converted elements
     * @param formIndex current form index
     * @param depth level of depth in structure
     */
    private void traverseAndCopy(DocumentElement elem, DocumentElement newElem, int formIndex,
            int depth) {
        int count = elem.getChildrenCount();
        for (int i = 0; i < count; i++) {
            // Traverse and copy each child
            DocumentElement child = elem.getChild(i);
            // A form's start tag and its end tag take the form's index. Other children keep the
            // index passed in, so it does not carry over to later siblings.
            DocumentElement formTag = child.getType() == 4 ? ElementUtil.getStartTag(child) : child;
            int index = formTag == null ? -1 : getFormIndex(formTag);
            if (index == -1) {
                index = formIndex;
            }
            DocumentElement newChild = null;
            // External and skipped children are not copied. Their descendants are still traversed
            // and attached to the nearest copied ancestor.
            if (!child.isExternal() && !skipTag(child, index)) {
                // Convert current tag
                newChild = convertElement(child, index);
                if (newChild == null) {
                    newChild = child.clone(false);
                    newChild = convertElement(newElem, newChild);
                }
                // Insert element at end of parent
                newElem.appendChild(newChild);
            }
            if (child.getChildrenCount() > 0) {
                traverseAndCopy(child, newChild == null ? newElem : newChild, index, depth + 1);
            }
        }
    }

    /**
     * Replaces the document content with its converted copy, then converts the properties and
     * inserts the page directive.
     */
    protected void convertDocument() throws IOException {
        RootElem root = mDocument.getRootElement();
        // The converted tree is built beside the live one and the generator runs on it. Only then
        // is the whole document text replaced. convertProperties and insertPageDirective therefore
        // work on the converted content.
        RootElem newRoot = (RootElem) root.clone(false);
        traverseAndCopy(root, newRoot, -1, 0);
        postTraverseAndCopy(newRoot);
        mDocument.getGenerator().generate(newRoot, true);
        Range range = new Range(0, mDocument.getLength());
        ((DefaultDocument) mDocument).brutalReplace(range, new DocFragmentElem(newRoot));
        convertProperties();
        // Insert page directive
        insertPageDirective();
    }

    /**
     * Release the pages from the JWizard.
     */
    public void releasePages() {
        // Assumes constructPages has run and that both form lists are the same size.
        mWizard.removePage(mPropertiesPage);
        int n = mFormPages.size();
        for (int i = 0; i < n; i++) {
            mWizard.removePage((WizardPage) mFormPages.get(i));
            mWizard.removePage((WizardPage) mFormFieldsPages.get(i));
        }
    }

    /**
     * Construct the conversion pages used to convert the HTML page
     */
    public void constructPages() {
        // Load file
        try {
            File file = UrlUtil.getUrlFile(mLocationUrl);
            byte[] content = FileUtil.readFile(file);
            mDocument = DocumentFactory.createDocument(getDocType(), mWebApp);
            // The first decode uses the platform default charset, only so that parsing can find
            // the declared charset. The content is then decoded again with that charset.
            mDocument.setText(new String(content));
            mDocument.reparse();
            String charset = mDocument.getCharsetName();
            if (charset != null) {
                mDocument.setText(new String(content, charset));
            }
            mDocument.setDocumentUrl(mLocationUrl);
        } catch (IOException ex) {
            // A read failure is only logged, and page construction continues.
            LogMgr.getUnhandledExceptionLogger().error(getClass().getName(), ex);
        }
        mPropertiesPage = createPropertiesPage();
        mWizard.addPage(mPropertiesPage);
        mFormPages = new ArrayList();
        mFormFieldsPages = new ArrayList();
        ElementIterator iter = ElementIteratorUtil.getTagIterator(mDocument,
                "form", null);
        int index = 0;
        while (iter.hasNext()) {
            TagElem tag = (TagElem) iter.next();
            // Pages are added in pairs, so index i in both lists refers to the same form tag. This
            // is the index getFormIndex returns.
            WizardPage page = createConvertFormPage(tag, index);
            mWizard.addPage(page);
            mFormPages.add(page);
            WizardPage propertiesPage = createConvertFormFieldsPage(tag, index);
            mWizard.addPage(propertiesPage);
            mFormFieldsPages.add(propertiesPage);
            index++;
        }
    }
}
