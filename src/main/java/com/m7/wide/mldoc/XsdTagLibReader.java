/*
 * Reads an XML schema with JBind and turns its element declarations into tag definitions for
 * autocompletion. parse collects every element reachable from the schema's top-level element
 * components into a map keyed by lowercase name, then builds one internal TaglibElem per entry in
 * mTags, holding its emptiness, nested tag names and attribute records. getTagDefinitions later
 * converts those records into TagDefinition and TagAttribute objects, so parse must run first
 * because only parse creates mTags. Both phases pass strings through mReusableMap, so equal names
 * and type strings share one instance.
 */
package com.m7.wide.mldoc;

import com.m7.wide.ConfigException;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jbind.xml.base.AttributeOccurence;
import org.jbind.xml.base.ISymbolspaces;
import org.jbind.xml.core.cmp.IAttributesModel;
import org.jbind.xml.core.cmp.IComplexContentModel;
import org.jbind.xml.core.cmp.IComponent;
import org.jbind.xml.core.cmp.IContentModel;
import org.jbind.xml.core.cmp.ISchema;
import org.jbind.xml.core.constraint.IConstraint;
import org.jbind.xml.core.constraint.IConstraints;
import org.jbind.xml.core.constraint.IEnumerationConstraint;
import org.jbind.xml.core.content.IAttrRefOrDecl;
import org.jbind.xml.core.content.IDataDesc;
import org.jbind.xml.core.content.IElemDecl;
import org.jbind.xml.core.content.IElemGroupDecl;
import org.jbind.xml.core.content.IElemGroupDesc;
import org.jbind.xml.core.content.IElemGroupRef;
import org.jbind.xml.core.content.IElemRefOrDecl;
import org.jbind.xml.core.data.IAnyTypeData;
import org.jbind.xml.core.type.IAnyType;
import org.jbind.xml.facade.JBindFacade;
import org.jbind.xml.msg.XmlException;
import org.jbind.xml.schema.instantiation.ISchemaReader;

/**
 * Provides access to the elements and attributes of an XML schema, exposed
 * as tag definitions for autocompletion.
 */
public class XsdTagLibReader implements TagLibReader {
    /*---------------------------------------------------*/
    /* Members */
    /*---------------------------------------------------*/
    private List mTags; // contains TaglibElem objects
    // map for reusing the same strings
    private Map/*<String,String>*/ mReusableMap = new HashMap();

    /**
     * Tells whether the schema describes HTML; if so, no body text
     * attribute is computed.
     * @return false by default.
     */
    protected boolean isHtml() {
        // Subclasses can override this; when it returns true, getTagDefinitions skips
        // computeBodyTextAttr for leaf tags.
        return false;
    }

    /**
     * Intermediate record per element; fNestedTags and fAttributes are null, not empty, when the
     * element has no nested names or no attributes.
     */
    static class TaglibElem {
        /**
         * Kept so getTagDefinitions can compute the body text attribute from the element's type
         * after parsing.
         */
        IElemRefOrDecl fElem; // internal reference
        String fName;
        boolean fIsEmpty;
        List fNestedTags;
        List fAttributes;

        public TaglibElem() {
        }

        TaglibElem(IElemRefOrDecl elem, boolean isEmpty, List nestedTags, List attributes) {
            fElem = elem;
            fName = elem.getName();
            fIsEmpty = isEmpty;
            fAttributes = attributes;
            fNestedTags = nestedTags;
            fAttributes = attributes;
        }
    }

    /**
     * Intermediate record per attribute; fType is a Java type name from getAttributeType, and
     * fEnumeration is null when there are no enumeration options.
     */
    static class TagLibElemAttribue {
        protected String fName;
        protected boolean fIsRequired;
        protected String fType;
        /**
         * Not set by the constructor; getAttributesFromElem assigns it right after construction.
         */
        protected String fSubType;
        protected String fDefaultValue;
        protected List fEnumeration;

        public TagLibElemAttribue() {
        }

        TagLibElemAttribue(String name, boolean isRequired, String type,
                           String defaultValue, List enumeration) {
            fName = name;
            fIsRequired = isRequired;
            fType = type;
            fDefaultValue = defaultValue;
            fEnumeration = enumeration;
        }
    }

    /**
     * Parses the document.
     * @param url the file to be processed.
     * @throws ConfigException in case of unrecoverable error
     */
    public void parse(URL url)
        throws ConfigException {
        //XSD reader
        ISchemaReader schemaReader = JBindFacade.createSchemaReader();
        // Keys are lowercased, so names differing only in case collapse into one entry.
        HashMap elemTagsMap = new HashMap();
        ISchema schema;

        try {
            //read the common elems/attributes/types and so on of the schema
            schema = schemaReader.readSchema(url, true, null);
        } catch (XmlException e) {
            // Any schema read failure aborts the parse, leaving mTags from an earlier parse
            // untouched.
            throw new ConfigException(e);
        }

        //pass through the direct childs and all their children recursively
        Iterator iter = schema.iterComponents(null);

        while (iter.hasNext()) {
            IComponent comp = (IComponent) iter.next();

            // Only element components are kept; types, attribute and group components are skipped.
            if (comp.getSymbolspace() != ISymbolspaces.ELEMENT) {
                continue;
            }

            IElemRefOrDecl elem = (IElemRefOrDecl) comp;
            // Unlike addChilds, this put replaces an entry found earlier as a nested child with
            // the same lowercase name.
            elemTagsMap.put(elem.getName().toLowerCase(), elem);
            addChilds(elem, elemTagsMap);
        }

        // Recreated on each parse, so results of an earlier parse are dropped; it must exist
        // before transferLib because addTagElem appends to it.
        mTags = new ArrayList();
        transferLib(elemTagsMap);
    }

    private void transferLib(HashMap elemTagsMap) {

        if (elemTagsMap == null) {
            return;
        }

        // HashMap value order is unspecified, so the order of mTags, and of the returned
        // definitions, is arbitrary.
        Collection elems = elemTagsMap.values();

        Iterator iterElems = elems.iterator();

        while (iterElems.hasNext()) {
            IElemRefOrDecl tag = (IElemRefOrDecl) iterElems.next();
            addTagElem(tag);
        }
    }

    /**
     * Adds a tag built from the given element.
     * @param elem the element information.
     */
    private void addTagElem(IElemRefOrDecl elem) {
        boolean canContainText =
            elem.getType().getContentModel().canContainText();
        boolean isEmpty = elem.getType().getContentModel().isEmpty();
        // A tag counts as empty only if its model is empty and also cannot hold text, so an empty
        // model that allows text stays non-empty.
        isEmpty = isEmpty && !canContainText;

        List nested = getNestedTagNames(elem);
        List attributes = getAttributesFromElem(elem);
        mTags.add(new TaglibElem(elem, isEmpty, nested, attributes));
    }

    /**
     * Gets the names of the nested tags.
     * @param elem the element information.
     * @return the list of nested tag names, or null if there are none.
     */
    private ArrayList getNestedTagNames(IElemRefOrDecl elem) {
        // Returns null in three cases: a non-complex model, a complex model without a group, or a
        // group yielding no element names.
        ArrayList nested = null;

        IContentModel model = elem.getType().getContentModel();

        if (!(model instanceof IComplexContentModel)) {
            return null;
        }

        IComplexContentModel complexModel = (IComplexContentModel) model;
        IElemGroupDesc group = complexModel.getGroup();

        if (group == null) {
            return null;
        }

        nested = new ArrayList();

        // addNested flattens nested groups, so the result is one list of names in depth-first
        // order.
        addNested(group.iterContent(), nested);

        if (nested.isEmpty()) {
            nested = null;
        }

        return nested;
    }

    /**
     * Walks the particles depth first: element declarations and references add their name once,
     * group references and group declarations are expanded recursively, and any other object is
     * ignored. Names keep their schema case here, unlike the lowercase map keys; the contains
     * check makes each insertion linear in the list size.
     */
    private void addNested(Iterator iter, ArrayList nested) {

        while (iter.hasNext()) {
            Object obj = iter.next();

            if (obj instanceof IElemDecl) {
                String name = ((IElemDecl) obj).getName();

                if (!nested.contains(name)) {
                    nested.add(reusable(name));
                }
            }
            else if (obj instanceof IElemGroupRef) {
                addNested((((IElemGroupRef) obj).iterContent()),
                          nested);
            }
            else if (obj instanceof IElemGroupDecl) {
                addNested((((IElemGroupDecl) obj).iterContent()),
                          nested);
            }
            else if (obj instanceof IElemRefOrDecl) {
                String name = ((IElemRefOrDecl) obj).getName();

                if (!nested.contains(name)) {
                    nested.add(reusable(name));
                }
            }
        }
    }

    /**
     * Returns null rather than an empty list when the element has no attributes; getTagDefinitions
     * treats null as zero attributes.
     */
    private List getAttributesFromElem(IElemRefOrDecl elem) {
        List result = null;

        //go through attributes
        IAttributesModel attrModel = elem.getType().getAttributesModel();
        Iterator attrIter = attrModel.iterAttributes();

        while (attrIter.hasNext()) {
            TagLibElemAttribue attrInternal = null;
            IAttrRefOrDecl attr = (IAttrRefOrDecl) attrIter.next();

            AttributeOccurence occurence = attr.getOccurence();
            // Only REQUIRED occurrence marks an attribute required; optional and any other
            // occurrence give false.
            boolean isRequired = (occurence != null) &&
                                 (occurence == AttributeOccurence.REQUIRED);
            String typeName = getAttributeType(attr);
            String subType = this.getAttributeSubType(attr);

            //Get the default value
            String defaultValue = attr.getDefaultTextContent();
            List enumeration = getAttributeEnumerationInternal(attr);
            attrInternal = new TagLibElemAttribue(attr.getName(),
                                                  isRequired, typeName,
                                                  defaultValue, enumeration);
            attrInternal.fSubType = subType;

            if (result == null) {
                result = new ArrayList();
            }

            result.add(attrInternal);
        }

        return result;
    }

    /**
     * Maps the declared type to a Java type name: a type named Character gives char; otherwise the
     * base type chain is walked and the first name mapping to a non-String type wins. For example,
     * a named type myCode restricting unsignedByte maps to String at myCode, then to byte at its
     * base. An anonymous type at any step, or a chain ending without a match, gives
     * java.lang.String.
     */
    protected String getAttributeType(IDataDesc attrDecl) {
        IAnyType type = attrDecl.getType();

        //check first if type is characters
        String typeName = type.getName();

        if (typeName != null) {
            if (typeName.equals("Character")) {
                return char.class.getName();
            }
        }

        String result = null;

        while (type != null) {
            typeName = type.getName();

            if (typeName == null) {
                //anonymous
                return STRING_TYPE;
            }

            result = xsdTypeToJavaType(typeName);

            if (!result.equals(STRING_TYPE)) {
                return result;
            }

            type = type.getBaseType();
        }

        return result;
    }

    /**
     * Checks only the type's own name, case-sensitively, without walking base types; any name
     * other than the five listed gives null.
     */
    protected String getAttributeSubType(IDataDesc attrDecl) {
        IAnyType type = attrDecl.getType();

        String subtypeName = type.getName();

        if (subtypeName != null) {
            if (subtypeName.equals("StyleSheet")) {
                return "style";
            } else if (subtypeName.equals("LanguageCode")) {
                return "lang";
            } else if (subtypeName.equals("Script")) {
                return "script";
            } else if (subtypeName.equals("URI")) {
                return "uri";
            } else if (subtypeName.equals("Color")) {
                return "color";
            }
        }

        return null;
    }

    /**
     * Depth-first walk over child elements; the containsKey guard stops at names already seen,
     * which also keeps a recursive content model from looping forever. The first declaration found
     * for a lowercase name keeps the key.
     */
    private static void addChilds(IElemRefOrDecl elem, HashMap tags) {

        Iterator elemIter = elem.getType().getContentModel().iterElements();

        while (elemIter.hasNext()) {
            IElemRefOrDecl tag = (IElemRefOrDecl) elemIter.next();
            String tagName = (tag.getName()).toLowerCase();

            if (!tags.containsKey(tagName)) {
                tags.put(tagName, tag);
                addChilds(tag, tags);
            }
        }
    }

    /**
     * Case-insensitive mapping of schema type names: the first group returns the input unchanged,
     * nonNegativeInteger gives int, decimal gives double, dateTime matches datetime and gives
     * java.util.Date, and any other name gives java.lang.String.
     */
    private static String xsdTypeToJavaType(String xsdType) {

        if (xsdType.equalsIgnoreCase("int") || xsdType.equalsIgnoreCase("long") ||
            xsdType.equalsIgnoreCase("float") ||
            xsdType.equalsIgnoreCase("double") ||
            xsdType.equalsIgnoreCase("boolean") ||
            xsdType.equalsIgnoreCase("short") || xsdType.equalsIgnoreCase("byte")) {
            return xsdType;
        } else if (xsdType.equalsIgnoreCase("integer") ||
                   xsdType.equalsIgnoreCase("nonPositiveInteger") ||
                   xsdType.equalsIgnoreCase("negativeInteger") ||
                   xsdType.equalsIgnoreCase("nonNegativeInteger") ||
                   xsdType.equalsIgnoreCase("unsignedInt") ||
                   xsdType.equalsIgnoreCase("positiveInteger") ||
                   xsdType.equalsIgnoreCase("Length") ||
                   xsdType.equalsIgnoreCase("Pixels") ||
                   xsdType.equalsIgnoreCase("Number")) {
            return int.class.getName();
        } else if (xsdType.equalsIgnoreCase("unsignedLong")) {
            return long.class.getName();
        } else if (xsdType.equalsIgnoreCase("unsignedShort")) {
            return short.class.getName();
        } else if (xsdType.equalsIgnoreCase("unsignedByte")) {
            return byte.class.getName();
        } else if (xsdType.equalsIgnoreCase("decimal")) {
            return double.class.getName();
        } else if (xsdType.equalsIgnoreCase("date") ||
                   xsdType.equalsIgnoreCase("datetime") ||
                   xsdType.equalsIgnoreCase("time")) {
            return "java.util.Date";
        } else {
            return STRING_TYPE;
        }
    }

    /**
     * Gathers the options of every enumeration constraint directly on the type, as the toString of
     * each option key; returns null when there are no constraints or no options.
     */
    private List getAttributeEnumerationInternal(IDataDesc attrDecl) {
        ArrayList result = null;

        IConstraints constraints = attrDecl.getType().getConstraints();

        if (constraints != null) {

            Iterator iter = constraints.iterConstraints();

            while (iter.hasNext()) {
                IConstraint constraint = (IConstraint) iter.next();

                if (constraint instanceof IEnumerationConstraint) {
                    Iterator iterEnum = ((IEnumerationConstraint) constraint).iterOptions();

                    while (iterEnum.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterEnum.next();
                        IAnyTypeData key = (IAnyTypeData) entry.getKey();

                        if (result == null) {
                            result = new ArrayList();
                        }

                        result.add(reusable(key.toString()));
                    }
                }
            }
        }

        return result;
    }

    /**
     * This reader provides no unique id, prefix, display name or description, so these accessors
     * return null.
     */
    public String getTagLibUniqueId() {
        return null;
    }

    public String getDefaultPrefix() {
        return null;
    }

    public String getTagLibDisplayName() {
        return null;
    }

    public String getTagLibDescription() {
        return null;
    }

    /**
     * Builds fresh TagDefinition objects on every call from the records made by parse; only a flat
     * list is produced, with nesting expressed by names.
     */
    public Collection getTagDefinitions() {
        // manage only the flat representation
        int countTags = mTags.size();
        List result = new ArrayList(countTags);

        for (int tagIndex = 0; tagIndex < countTags; tagIndex++) {
            TaglibElem tag = (TaglibElem) mTags.get(tagIndex);
            TagDefinition td = new TagDefinition(reusable(tag.fName));
            td.setEmpty(tag.fIsEmpty);
            td.setNestedTagNames(tag.fNestedTags);

            // Only leaf tags, those with no nested names, get category 4 and a possible body text
            // attribute.
            if (!td.hasNestedTags()) {
                // no nested tags: read the body text (ex: <p>body text</p>)
                td.setCategory(4);

                if (!isHtml()) {
                    computeBodyTextAttr(td, tag.fElem);
                }
            }

            List attributes = tag.fAttributes;
            // A null attribute list from getAttributesFromElem counts as zero attributes.
            int countAttr = attributes != null ?
                            attributes.size() :
                            0;

            for (int attrIndex = 0; attrIndex < countAttr; attrIndex++) {
                TagLibElemAttribue attrInfo =
                    (TagLibElemAttribue) attributes.get(attrIndex);
                TagAttribute ta =
                    new TagAttribute(reusable(attrInfo.fName));

                ta.setValueType(reusable(attrInfo.fType));
                ta.setSubType(reusable(attrInfo.fSubType));

                ta.setRequired(attrInfo.fIsRequired);
                //ALL
                ta.setRuntimeExprValue(true);

                //enumeration
                ta.setEnumeration(attrInfo.fEnumeration);
                td.addAttribute(ta);

            }

            result.add(td);
        }

        return result;
    }

    /**
     * Applies the attribute type helpers to the element itself, since its type describes the body
     * text.
     */
    private void computeBodyTextAttr(TagDefinition td, IElemRefOrDecl tagElem) {
        // find the body text information from the element's type
        String typeName = getAttributeType(tagElem);
        String subType = getAttributeSubType(tagElem);

        List enumeration = getAttributeEnumerationInternal(tagElem);

        // A body text attribute is added only when the body carries more than plain text: a
        // non-String type, a known subtype or a non-empty enumeration. For example, a body of type
        // Pixels maps to int and gets an attribute, while a plain string body gets none.
        if ((typeName != null && !typeName.equals(STRING_TYPE)) ||
            (subType != null) ||
            (enumeration != null && !enumeration.isEmpty())) {
            TagAttribute ta = td.ensureBodyTextAttribute();
            ta.setValueType(reusable(typeName));
            ta.setSubType(reusable(subType));
            ta.setEnumeration(enumeration);
        }
    }

    public String getImplicitAttrName() {
        return null;
    }

    /**
     * Makes string reusable by inserting it in a map and returning the
     * resulting String.
     * @param s the string to be reused.
     * @return the string, reused, corresponding to the given string.
     */
    private String reusable(String s) {

        if (s == null) {
            return s;
        }

        String rs = (String) mReusableMap.get(s);

        if (rs == null) {
            mReusableMap.put(s, s);
            rs = s;
        }

        return rs;
    }

    /**
     * Default Java type name, returned by xsdTypeToJavaType for unmapped types and compared
     * against to detect non-String types.
     */
    private static final String STRING_TYPE = "java.lang.String";

}
