/*
 * Validation helpers for ML documents that report problems as ElementMessage entries added to a
 * caller's list and return true when a value passes or cannot be checked. Resource keys, value
 * references, variables, URIs and duplicate attribute values each have their own entry point.
 * validateValueRef delegates to validateVar and addValueRefError, and validateUri falls back to a
 * walk of the project's merged web-app view through findContainer. Every check first skips values
 * that couldValidate rejects, and reads content properties of the owning Document to decide
 * whether to report a warning or stay silent.
 */
package com.m7.wide.mldoc;

import com.bea.wlp.eclipse.common.project.libmodules.IMergedContainer;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedFile;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedResource;
import com.m7.util.UrlUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.FileMessage;
import com.m7.wide.mldoc.resources.ResourceKeys;
import com.m7.wide.project.libmodules.MergedResourceManager;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.Localizer;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class contains helper methods and classes which is used in the ML document validation.
 * <p>
 * Those help methods could be used by ML document valiation and other places e.g. Quick fixes and so on.
 * </p>
 */
public class ValidationUtil{

    // Whether the value could be processed for validation or not.
    public static boolean couldValidate(String aValue){
        // A value holding '<' or '{' anywhere, such as "a{b}", returns false, and callers then
        // treat it as passing. The argument must be non-null, so callers test for null before
        // calling.
        return (aValue.indexOf('<') < 0) && (aValue.indexOf('{') < 0);
    }

  
    /**
     * Returns true when the key resolves or cannot be checked. It looks up the Localizer for
     * aPluginType, then the bundle for aBaseName in the document's locale, then the key in that
     * bundle. When it fails, it appends one WANNABE_ERROR and returns false.
     */
    public static boolean validateResourceRef(DocumentElement aGuiElem, String aBaseName,
        String aKey, String aPluginType, List aErrors){
        if (aKey == null || aKey.length() == 0 || !couldValidate(aKey)) {
            return true;
        }
        // A null base name is allowed here and means the localizer's default bundle.
        if (aBaseName != null && !couldValidate(aBaseName)) {
            return true;
        }

        Document doc = aGuiElem.getDocument();
        // The "validation.resources" content property defaults to true, so an unset property keeps
        // this check on.
        if (!doc.getContentProperties().getBooleanProperty(
            "validation.resources", true)) { //$NON-NLS-1$
            return true;
        }

        Localizer localizer = doc.getCompoundLocalizer().getLocalizerByPluginType(aPluginType);
        ResourceBundle bundle = (localizer == null) ? null : localizer.getResourceBundle(aBaseName, DocumentUtil
            .getDocLocale(doc));

        if (bundle != null) {
            try {
                // A key found in the bundle ends validation as a success. A
                // MissingResourceException falls through to the unknown-key error below.
                bundle.getString(aKey); // Throws MissingResourceException
                return true;
            } catch (MissingResourceException ex) {
                // Use default base name below
            }
        } else {
            // Determine baseName for error message below
            if (aBaseName == null && localizer != null) {
                aBaseName = localizer.getDefaultBaseName();
            }
            // With no base name and no default from the localizer, the error names no bundle.
            // Otherwise it names the bundle that could not be loaded.
            if (aBaseName == null) {
                aErrors.add(new ElementMessage(aGuiElem, CoreResourceUtil.getInstance().getMessage(
                    ResourceKeys.baseName(), "noRsrcBundle"//$NON-NLS-1$
                    ), ElementMessage.WANNABE_ERROR));
            } else {
                aErrors.add(new ElementMessage(aGuiElem, CoreResourceUtil.getInstance().getMessage(
                    ResourceKeys.baseName(), "unknownRsrcBundle", //$NON-NLS-1$
                    aBaseName), ElementMessage.WANNABE_ERROR));
            }
            return false;
        }

        // Get the correct base name
        if (aBaseName == null) {
            // The bundle is null whenever the localizer is null, so this line runs only with a
            // non-null localizer.
            aBaseName = localizer.getDefaultBaseName();
        }

        aErrors.add(new ElementMessage(aGuiElem, CoreResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(), "unknownRsrcKey", //$NON-NLS-1$
            aKey, aBaseName), ElementMessage.WANNABE_ERROR));
        return false;
    }

   
    /**
     * Returns true when the reference is null, resolves, or cannot be checked. Variable errors
     * found by validateVar are not added to aErrors because it is passed a null list.
     */
    public static boolean validateValueRef(DocumentElement aGuiElem, ValueReference aValueRef,
        List<FileMessage> aErrors){
        if (aValueRef == null) {
            return true;
        }

        Document document = aGuiElem.getDocument();

        if (aValueRef.isUnknownVar()) {
            String varName = aValueRef.getVariable().getName();
            if (varName.length() == 0) {
                return true;
            }
            // A name with no '.' that passes couldValidate counts as a plain variable name that
            // failed to resolve. Any other name is taken as an expression and accepted.
            boolean looksKnown = couldValidate(varName) && (varName.indexOf('.') < 0);
            if (looksKnown) {
                // The warning is added only when "validation.unresolvedVar" is set, but false is
                // returned either way.
                if (document.getContentProperties().getBooleanProperty(
                    "validation.unresolvedVar")) { //$NON-NLS-1$
                    aErrors.add(new ElementMessage(aGuiElem, CoreResourceUtil.getInstance()
                        .getMessage(ResourceKeys.baseName(), "unknownVar", //$NON-NLS-1$
                            varName), ElementMessage.WARNING));
                }
                return false;
            } else {
                return true; // Could be an expression
            }
        } else if (!ValidationUtil.validateVar(aGuiElem, aValueRef.getVariable(), null)) {
            return false;
        }

        String fieldName = aValueRef.getFieldName();
        // A field path was given but did not resolve to a field, so the reference may be broken.
        if (fieldName != null && fieldName.length() != 0 && aValueRef.getField() == null) {
            // Check whether value could be validated
            if (!couldValidate(fieldName) || fieldName.indexOf('(') >= 0
                || fieldName.indexOf('[') >= 0 || fieldName.equals("*")) { //$NON-NLS-1$
                // Names holding '(' or '[' or equal to "*" are not plain field chains and are not
                // reported.
                return true;
            }

            // Check whether the field is still correct but variable type is changed. 
            return !addValueRefError(aGuiElem, aValueRef, aErrors);
        }
        return true; // No error
    }

    /**
     * Returns true if it added an error. It locates the first unresolved segment of the field
     * chain and reports it against the type that should have declared it.
     */
    private static boolean addValueRefError(DocumentElement aGuiElem, ValueReference aValueRef,
        List<FileMessage> aErrors){
        int errorField;
        ValueReference.FieldInfo[] fieldsInfo = aValueRef.getFieldsInfo();
        assert fieldsInfo != null;

        // errorField starts at -1 and is pre-incremented, so it stops at the first entry whose
        // mField is null. For a chain "v.a.b" where a resolves and b does not, it stops at index
        // 1.
        for (errorField = -1; ++errorField < fieldsInfo.length;) {
            if (fieldsInfo[errorField].mField == null) {
                break;
            }
        }
        assert errorField < fieldsInfo.length;
        // If every segment resolved, there is nothing to report and no message is added.
        if (errorField >= fieldsInfo.length) {
            return false;
        }

        String fieldName = fieldsInfo[errorField].mFieldName;
        DataType type;
        if (errorField == 0) {
            type = aValueRef.getVariable().getType();
        } else {
            // The owner of a later segment is the type of the previous resolved field. In the
            // example above, b is checked against a's type, while segment 0 is checked against the
            // variable's own type.
            type = fieldsInfo[errorField - 1].mField.getType();
        }

        // Types whose fields are unknown or unspecified cannot prove a field missing, so no error
        // is raised.
        if (type.isUnknownFields() || type.isUnspecified()) {
            return false;
        }
        if (type.getName().startsWith("java.lang.")) { //$NON-NLS-1$ 
            return false; // ignore base objects
        }
        if (!type.isSynthetic()) {
            aErrors.add(new ElementMessage(aGuiElem, CoreResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "unknownVarField", //$NON-NLS-1$
                fieldName, type.getDisplayName(false)), ElementMessage.WANNABE_ERROR));
        } else {
            // Synthetic types are reported by variable name instead of type name
            aErrors.add(new ElementMessage(aGuiElem, CoreResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "unknownVarField_synthetic", //$NON-NLS-1$
                aValueRef.getVariable().getName(), fieldName), ElementMessage.WANNABE_ERROR));
        }
        return true;
    }

    /**
     * Returns true for a usable variable. aErrors may be null, in which case the checks run but
     * nothing is recorded.
     */
    public static boolean validateVar(DocumentElement aGuiElem, Variable aVar, List aErrors){
        // A variable with validation turned off always passes.
        if (!aVar.getValidation()) {
            return true;
        }

        // A variable carrying its own error message fails validation
        FileMessage errMsg = aVar.getErrorMessage();
        if (errMsg != null) {
            if (aErrors != null) {
                aErrors.add(errMsg);
            }
            return false;
        }

        String varName = aVar.getName();
        // An empty variable name is accepted without checking its type.
        if (varName.length() == 0) {
            return true;
        }

        // An unspecified type fails silently, with no message even when aErrors is given.
        if (aVar.getType().isUnspecified()) {
            return false;
        }
        if (aVar.getType().isUnknown()) {
            if (aErrors != null) {
                aErrors.add(new ElementMessage(aGuiElem, CoreResourceUtil.getInstance().getMessage(
                    ResourceKeys.baseName(), "unknownType", aVar.getType().getName()), //$NON-NLS-1$
                    ElementMessage.WARNING));
            }
        } else {
            // For a known type, the element type (if any) is checked too. An unknown component
            // type yields the same "unknownType" warning, naming the component type.
            DataType componentType = aVar.getType().getComponentType();
            if (componentType != null && componentType.isUnknown()) {
                if (aErrors != null) {
                    aErrors.add(new ElementMessage(aGuiElem, CoreResourceUtil.getInstance()
                        .getMessage(ResourceKeys.baseName(), "unknownType", componentType.getName()), //$NON-NLS-1$
                        ElementMessage.WARNING));
                }
            } else {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Executes a deep validation of <code>aUri</code> referenced by <code>aGuiElem</code>.
     * 
     * @param aGuiElem
     *            The GUI element
     * @param aUri
     *            The URI to validate
     * @param aBaseUrl
     *            Null means <code>aUri</code> is an absolute URI, otherwise it is resolved against the
     *            document's base URL
     * @param aErrors
     *            List of error messages to log to
     * @return true if this URI passed validation, false otherwise
     */
    public static boolean validateUri(DocumentElement aGuiElem, String aUri, URL aBaseUrl,
        List aErrors){
        // Empty values, values rejected by couldValidate, wildcard patterns and web-looking URIs
        // are accepted without resolution.
        if (aUri == null || aUri.length() == 0 || !couldValidate(aUri)) {
            return true;
        }

        if (aUri.indexOf('*') >= 0) {
            return true; // Pattern "*.xml"
        }

        if (looksLikeWebUri(aUri)) {
            return true;
        }
        Document doc = aGuiElem.getDocument();
        WebApp webApp = doc.getWebApp();
        String uri = aUri;
        // A URI mapped by the web app passes. A relative one is also tried with a leading '/', so
        // "x.jsp" matches a mapping for "/x.jsp".
        if (webApp.isMappedUri(uri) || !uri.startsWith("/") && webApp.isMappedUri('/' + uri)) {
            return true;
        }
        URL url;
        // When aBaseUrl is non-null, resolution uses the document's own base URL; the argument
        // itself only selects this branch.
        if (aBaseUrl != null) {
            url = webApp.resolveUri(doc.getBaseUrl(), aUri);
        } else {
            url = webApp.resolveUri(aUri);
        }
        if (url == null) {
            if (aErrors != null) {
                String msg = CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                    "invalidUri", aUri); //$NON-NLS-1$
                aErrors.add(new ElementMessage(aGuiElem, msg, ElementMessage.WARNING));
            }
            return false;
        }
        // Only URLs that map to a local File are checked for existence. Any other resolved URL
        // passes.
        File file = UrlUtil.getUrlFile(url);
        if (file != null) {
            if (!file.exists()) {
                // A missing local file can still be served by a mapping of its absolute URI or by
                // a library module in the merged view.
                uri = webApp.makeAbsoluteUri(url);
                if (webApp.isMappedUri(uri)) {
                    return true;
                }
                if (isInLibModule(webApp, uri)) {
                    return true;
                }
                if (aErrors != null) {
                    if (doc.getContentProperties().getBooleanProperty(
                        "validation.missingFile", true)) { //$NON-NLS-1$
                        // The reported path drops any query string: "page.jsp?x=1" is reported as
                        // "page.jsp". A '?' at index 0 keeps the whole URI.
                        int qm = aUri.indexOf('?');
                        if (qm > 0) {
                            uri = aUri.substring(0, qm);
                        } else {
                            uri = aUri;
                        }
                        String msg = CoreResourceUtil.getInstance().getMessage(
                            ResourceKeys.baseName(), "missingFile", uri); //$NON-NLS-1$
                        aErrors.add(new ElementMessage(aGuiElem, msg, ElementMessage.WARNING));
                    }
                }
                // Returns false for a missing file even when the "validation.missingFile" property
                // suppresses the message.
                return false;
            }
        }
        return true;
    }
    
    /**
     * Walks the merged web-app view of the project one path segment at a time. For "/a/b/c.jsp" it
     * descends into containers a and b, then looks up c.jsp by name.
     */
    private static boolean isInLibModule(WebApp webApp, String uri){
        if (uri == null || uri.trim().length() == 0) {
            return false;
        }
        if (uri.startsWith("/")) { //$NON-NLS-1$
            uri = uri.substring(1);
        }
        // The trim check rejects a bare "/" once its leading slash is removed.
        if (uri.trim().length() == 0) {
            return false;
        }
        IMergedContainer mergedContainer = MergedResourceManager.getMergedWebAppView(webApp
            .getProject().getEclipseProject());
        String[] segments = uri.split("/"); //$NON-NLS-1$
        // String.split drops trailing empty strings, so an input such as "//" leaves an empty
        // array here.
        if (segments.length == 0) {
            return false;
        }
        IMergedContainer container = mergedContainer;
        for(int i = 0; i < (segments.length - 1); i++) {
            String string = segments[i];
            IMergedContainer findContainer = findContainer(container, string);
            if (findContainer == null) {
                return false;
            }
            container = findContainer;
        }
        // The last segment may name a file or a container; findByName decides.
        return container.findByName(segments[segments.length - 1]) != null;
    }
    
    /**
     * Linear scan of direct children. A non-container child with a matching name is skipped, and
     * null is returned when no container matches.
     */
    private static IMergedContainer findContainer(IMergedContainer container, String name){
        IMergedResource[] children = container.getChildren();
        for(IMergedResource child : children){
            if (child instanceof IMergedContainer) {
                if (child.getName().equals(name)) {
                    return (IMergedContainer) child;
                }
            }
        }
        return null;
    }
    
    public static URL getNonLocalUrl(WebApp webApp, String uri){
        IMergedResource nonLocalFile = ValidationUtil.getMergedResource(webApp, uri);
        // Only merged files whose isResource() is false produce a file URL from their underlying
        // file. Containers, resources and missing entries give null.
        if (nonLocalFile instanceof IMergedFile) {
            boolean resource = nonLocalFile.isResource();
            if (resource == false) {
                try {
                    return ((IMergedFile) nonLocalFile).getUnderlyingFile().toURI().toURL();
                } catch (MalformedURLException mue) {
                    // Do nothing. 
                }
            }
        }
        return null;
    }
    
    /**
     * Same segment walk as isInLibModule, but it returns the resource found, or null on a null web
     * app, an empty path or any missing intermediate container.
     */
    public static IMergedResource getMergedResource(WebApp webApp, String uri){
        if (webApp == null) {
            return null;
        }

        if (uri == null || uri.trim().length() == 0) {
            return null;
        }
        if (uri.startsWith("/")) { //$NON-NLS-1$
            uri = uri.substring(1);
        }
        if (uri.trim().length() == 0) {
            return null;
        }
        String[] segments = uri.split("/"); //$NON-NLS-1$
        if (segments.length == 0) {
            return null;
        }
        IMergedContainer mergedContainer = MergedResourceManager.getMergedWebAppView(webApp
            .getProject().getEclipseProject());
        IMergedContainer container = mergedContainer;
        for(int i = 0; i < (segments.length - 1); i++) {
            String string = segments[i];
            IMergedContainer findContainer = findContainer(container, string);
            if (findContainer == null) {
                return null;
            }
            container = findContainer;
        }
        return container.findByName(segments[segments.length - 1]);
    }

    // Decides whether the given path looks like a absolute web URI or not.
    public static boolean looksLikeWebUri(String aPath){
        if (aPath == null) {
            return false;
        }
        String path = aPath;
        // Only the part before the first '/' is tested. A slash at index 0 keeps the whole string,
        // so "/x.com" also matches the ".com" suffix.
        int indexofSlash = aPath.indexOf('/');
        if (indexofSlash > 0) {
            path = aPath.substring(0, indexofSlash);
        }
        return path.startsWith("javascript:") || //$NON-NLS-1$
            path.startsWith("news:") || //$NON-NLS-1$
            path.startsWith("www.") || //$NON-NLS-1$
            path.startsWith("ftp.") || //$NON-NLS-1$
            path.endsWith(".org") || //$NON-NLS-1$
            path.endsWith(".com"); //$NON-NLS-1$
    } 

    /**
     * Collects the direct children of aParent that are instances of aTagClass, in child order, and
     * checks them for duplicate values among themselves.
     */
    public static void validateDuplicate(DocumentElement aParent, Class aTagClass, String aAttrName,
        List<FileMessage> aErrors){
        if (aParent == null) {
            return;
        }
        List tags = new ArrayList();
        int count = aParent.getChildrenCount();
        for (int i = 0; i < count; i++) {
            DocumentElement child = aParent.getChild(i);
            if (!aTagClass.isInstance(child)) {
                continue;
            }
            tags.add(child);
        }
        validateDuplicate(tags, aAttrName, aErrors);
    }

    public static void validateDuplicate(List aTags, String aAttrName, List<FileMessage> aErrors){
        if (aTags == null || aTags.isEmpty()) {
            return;
        }
        // A fresh map per call means duplicates are detected only within aTags, not against
        // earlier calls.
        HashMap uniqueValues = new HashMap(); // Value to Tag
        validateDuplicate(aTags, aAttrName, uniqueValues, aErrors);
    }

    /**
     * @param aTags
     *            List of TagElem's to validate for uniqueness
     * @param aAttrName
     *            Attribute or nested tag name whose value needs to be unique
     * @param aUniqueValues
     *            Map of values to the tags already seen
     * @param aErrors
     *            Optional. Null means just add to aUniqueValues, do not log errors
     */
    public static void validateDuplicate(List aTags, String aAttrName, Map aUniqueValues,
        List<FileMessage> aErrors){
        // A null nested name means aAttrName is a plain attribute. An empty nested name means the
        // tag's own text. Otherwise it is the text of the named nested tag.
        String childName = NestedTagAttrUtil.getNestedTagName(aAttrName);

        int count = aTags.size();
        for (int i = 0; i < count; i++) {
            TagElem child = (TagElem) aTags.get(i);
            // External tags are neither checked nor recorded, so they never trigger or receive a
            // duplicate warning.
            if (child.isExternal()) {
                continue;
            }
            String value;
            if (childName == null) {
                value = ElementUtil.getFixedAttrValue(child, aAttrName);
            } else if (childName.length() != 0) {
                value = ElementUtil.getTagText(childName, child);
            } else {
                value = ElementUtil.getTagText(child);
            }
            // Tags with no value for the attribute are ignored.
            if (value == null) {
                continue;
            }
            if (aErrors != null) {
                TagElem dupTag = (TagElem) aUniqueValues.get(value);
                if (dupTag != null) {
                    String id = childName != null ? childName : aAttrName;
                    String errorKey;
                    Object[] errorParams;
                    Document dupDocument = dupTag.getDocument();
                    // A duplicate in the same document names the first tag's definition. One from
                    // another document also gives that document's absolute URI.
                    if (dupDocument == child.getDocument()) {
                        errorKey = "duplicateAttr"; //$NON-NLS-1$
                        errorParams = new Object[] { id, value, dupTag.getTagDefinition().getName() };
                    } else {
                        errorKey = "duplicateAttrExternal"; //$NON-NLS-1$
                        errorParams = new Object[] {
                            id,
                            value,
                            dupTag.getTagDefinition().getName(),
                            dupDocument.getWebApp().makeAbsoluteUri(
                                dupDocument.getDocumentUrl()) };
                    }
                    aErrors.add(new ElementMessage(child, CoreResourceUtil.getInstance().getMessage(
                        ResourceKeys.baseName(), errorKey, errorParams), ElementMessage.WARNING));
                    // The duplicate is not stored, so the map keeps the first tag seen and later
                    // copies are all reported against it.
                    continue;
                }
            }
            // When aErrors is null, put replaces any earlier tag, so the map ends up holding the
            // last tag per value.
            aUniqueValues.put(value, child);
        }
    }

}
