/*
 * Finds and follows navigation targets for the position in a document partition. `initialize`
 * builds a `DocContentAssistant` over the partition text, and both `getNavigationRange` and
 * `navigate` read its state, so `initialize` must come first. If that assistant found a script
 * handler, both calls go to the handler's own `NavigationAssistant`. Otherwise the tag location
 * type picks one of four cases: attribute value, prefix, tag name or attribute name. Each case has
 * a check that decides whether a range is returned, and an action that opens a marker, an element
 * or an attribute editor.
 */
package com.m7.wide.mldoc.assist;

import com.m7.wide.Marker;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.marker.ElemMarker;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.elemkit.TagLibElem;
import com.m7.wide.mldoc.parser.ScannerTagInfo;
import com.m7.wide.mldoc.parser.StringSourceReader;
import com.m7.wide.mldoc.parser.TagAnalyser;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.AttrEditorFactory;

/**
 * NavigationAssistant for the document partition.
 * <p>
 * This is the top-level handler and it delegates down to specific assistants.
 */
public class DocNavigationAssistant extends NavigationAssistant  {

    /**
     * Rebuilt on every `initialize`; it holds the scanned tag, location info, context info and
     * script handler that every other method reads.
     */
    DocContentAssistant mDocAssistant;	// for figuring out support
    /**
     * Set in `initialize` from whether a script handler exists; it decides between script
     * delegation and tag navigation in both public methods.
     */
    private boolean mIsScript = false;
    
    /**
     * Only stores the document; `initialize` is still needed before any navigation call.
     */
    public DocNavigationAssistant(Document document) {
        mDocument = document;
    }

    /**
     * 
     * @param document The document.
     * @param patritonText Text of the partition, tags and all.
     * @param partitionType Type of the partition
     * @param partitionOffset Offset where this partition starts
     * @param navigationOffset Navigation offset (relative from the partition start).
     */
    public void initialize(Document document, String patritonText, String partitionType, int partitionOffset,
            int navigationOffset) {
        // The base class gets no assist context info; context info is taken from `mDocAssistant`
        // when needed.
        super.initialize(document, patritonText, partitionType, partitionOffset, navigationOffset, null);
        StringSourceReader reader = new StringSourceReader(patritonText);
        mDocAssistant=new DocContentAssistant();
        // The navigation offset is passed as the content assistant's completion offset, so its tag
        // analysis describes the navigation point.
        mDocAssistant.initialize(reader, partitionOffset, partitionType, getDocument(), navigationOffset);
        mIsScript=mDocAssistant.getScriptHandler()!=null;
    }


    /**
     * Finds the navigation range for the document proposal context. If the context
     * is script code, this functionality is delegated to the
     * scripting language handlers. If navigation is not applicable for current
     * position, null is returned.
     */
    public Range getNavigationRange() {
        if (mIsScript) {
            return getScriptNavigationRange();
        } else {
            if (mDocAssistant.getTagLocationInfo()!=null) {
                TagAnalyser.LocationInfo locInfo=mDocAssistant.getTagLocationInfo();
                boolean canNavigate=false;
                // The location types are tested one after another and at most one matches; any
                // other type leaves `canNavigate` false, so null is returned.
                if (locInfo.mLocationType==4) {
                    canNavigate=canNavigateAttrValue();
                }
                if (locInfo.mLocationType==2) {
                    canNavigate=canNavigatePrefix();
                }
                if (locInfo.mLocationType==1) {
                    canNavigate=canNavigateTagName();
                }
                if (locInfo.mLocationType==3) {
                    canNavigate=canNavigateAttrName();
                }
                if (canNavigate) {
                    // The range is the work area offset plus the location's start inside it. For
                    // example, a work area at 100 and a location at 10 give offset 110.
                    int startOffset=mDocAssistant.getWorkAreaOffset();
                    int deltaOffset=mDocAssistant.getTagLocationInfo().mLocationStartOffset;
                    int deltaLength=mDocAssistant.getTagLocationInfo().mEnclosedString.length();
                    // exclude the quotes of an attribute value
                    if (mDocAssistant.getTagLocationInfo().mLocationType==4) {
                        String s = mDocAssistant.getTagLocationInfo().mEnclosedString;
                        if (s.startsWith("\"") || s.startsWith("'")) {
                            deltaOffset++;
                            deltaLength--;
                        }
                        if (s.endsWith("\"") || s.endsWith("'")) {
                            deltaLength--;
                        }
                    }
                    return new Range(startOffset+deltaOffset, deltaLength); 
                }
            }
        }
        return null;
    }
    
    private Range getScriptNavigationRange() {
        NavigationAssistant assistant=mDocAssistant.getScriptHandler().getNavigationAssistant();
        if (assistant!=null) {
            // The script assistant is initialized from the content assistant's partition text,
            // work area offset, completion offset and context info, under the fixed script
            // partition type.
            assistant.initialize(mDocument, mDocAssistant.getPartitionText(), "mle-language-script", 
                    mDocAssistant.getWorkAreaOffset(), mDocAssistant.getCompletionOffset(), mDocAssistant.getContextInfo());
            return assistant.getNavigationRange(); 
        }
        return null;
    }

    /**
     * Navigates to the target of the current location.
     */
    public void navigate() {
        if (mIsScript) {
            navigateScript();
        } else {
            // Dispatches on the same location types as `getNavigationRange`; any other type does
            // nothing.
            if (mDocAssistant.getTagLocationInfo().mLocationType==4) {
                navigateAttrValue();
            }
            if (mDocAssistant.getTagLocationInfo().mLocationType==2) {
                navigatePrefix();
            }
            if (mDocAssistant.getTagLocationInfo().mLocationType==1) {
                navigateTagName();
            }
            if (mDocAssistant.getTagLocationInfo().mLocationType==3) {
                navigateAttrName();
            }
        }
    }

    private void navigateScript() {
        NavigationAssistant assistant=mDocAssistant.getScriptHandler().getNavigationAssistant();
        if (assistant!=null) {
            assistant.navigate(); 
        }
    }
    
    private boolean canNavigateAttrValue() {
        AttrEditor attrEditor = createAttrEditor();
        return attrEditor != null && attrEditor.isValueNavigable();
    }
    
    private void navigateAttrValue() {
        // Declared `final` so the anonymous `Runnable` can capture it; navigation runs inside the
        // environment's `runBusy` call.
        final AttrEditor attrEditor = createAttrEditor();
        if (attrEditor == null) {
            return;
        }

        WideEnv.getEnv().runBusy(
            new Runnable() {
                public void run() {
                    attrEditor.navigateAttr();
                }
            }
        );    
    }
    
    /**
     * The prefix is navigable only when a tag-library element with the same prefix is declared in
     * the document.
     */
    private boolean canNavigatePrefix() {
        return getPrefixTagLibElem() != null;
    }
    
    private void navigatePrefix() {
        TagLibElem tagLibElem = getPrefixTagLibElem();
        if (tagLibElem != null) {
            new ElemMarker(tagLibElem).open();
        }
    }


    /**
     * Tag name and attribute name navigation depend only on the prefix resolving to a tag library;
     * the name itself is not checked here.
     */
    private boolean canNavigateTagName() {
        return getPrefixTagLib() != null;
    }
    
    private void navigateTagName() {
        TagLibrary tagLib = getPrefixTagLib();
        if (tagLib != null) {
            // The tag library handler maps the library and tag name to a marker; if no marker is
            // found, nothing is opened.
            Marker marker = mDocument.getWebApp().getTagLibHandler().getTagMarker(tagLib, mDocAssistant.getTagAnalyser().getTagInfo().getName());
            if (marker != null) {
                marker.open();
            }
        }
    }

    private boolean canNavigateAttrName() {
        return getPrefixTagLib() != null;
    }
    
    private void navigateAttrName() {
        TagLibrary tagLib = getPrefixTagLib();
        if (tagLib != null) {
            // Same lookup as the tag name case, but it also passes the attribute name from the
            // location info.
            Marker marker = mDocument.getWebApp().getTagLibHandler().getTagAttrMarker(tagLib, 
                    mDocAssistant.getTagAnalyser().getTagInfo().getName(), mDocAssistant.getTagLocationInfo().mAttributeName);
            if (marker != null) {
                marker.open();
            }
        }
    }

    
    /**
     * Walks every element in the whole document range and returns the first `TagLibElem` whose
     * prefix equals the tag's prefix; a tag without a prefix gives null.
     */
    private TagLibElem getPrefixTagLibElem() {
        ScannerTagInfo tagInfo = mDocAssistant.getTagAnalyser().getTagInfo();
        String prefix = tagInfo.getPrefix();
        if (prefix == null) {
            return null;
        }
        ElementIterator iter = mDocument.getElementIterator(new Range(0, mDocument.getLength()), 
                257, null);
        while (iter.hasNext()) {
            DocumentElement elem = iter.nextElement();
            if (!(elem instanceof TagLibElem)) {
                continue;
            }
            TagLibElem tagLibElem = (TagLibElem) elem;
            if (prefix.equals(tagLibElem.getPrefix())) {
                return tagLibElem;
            }
        }
        return null;
    }
    
    private TagLibrary getPrefixTagLib() {
        String prefix = mDocAssistant.getTagAnalyser().getTagInfo().getPrefix();
        if (prefix == null) {
            return null;
        }
        TagLibBinding tlb = DocumentUtil.getTagLibBinding(mDocument, prefix);
        // Implicit bindings give no target, so prefixes bound only implicitly cannot be navigated.
        if (tlb != null && ! tlb.isImplicit()) {
            return tlb.getTagLibrary();
        }
        return null;    
    }
    
    /**
     * An editor is built only when the context is a tag, its definition declares the context
     * attribute, and the tag holds a value for it; otherwise null.
     */
    private AttrEditor createAttrEditor() {
        AssistContextInfo aci = mDocAssistant.getContextInfo();

        TagElem tag = aci.getTag();
        if (tag == null) {
            return null;
        }
        TagAttribute ta = tag.getTagDefinition().getAttribute(aci.getAttrName());
        if (ta == null) {
            return null;
        }
        
        AttributeValue av = tag.getAttributeValue(aci.getAttrName());
        if (av == null) {
            return null;
        }
        
        AttrEditor attrEditor =  AttrEditorFactory.createAttrEditor(tag, ta);
        if (attrEditor != null) {
            // The editor is put in code-assist mode before the current value is set.
            attrEditor.setCodeAssist(true);
            attrEditor.setValue(av);
        }
        return attrEditor;
    }
}
