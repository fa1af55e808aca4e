/*
 * Represents one node of a markup document tree: its type, its parent and ordered children, its
 * tag definition and attributes, its span in the document model, and caches for CSS style and
 * value reference that are filled on first use. Each node is either adopted or unadopted. An
 * adopted node reads its text from the document and stores its offset relative to the end of its
 * parent's own section. An unadopted node holds its own text and an absolute offset, and
 * setAdopted converts a whole subtree between the two states. On adopted nodes, length and
 * structure changes keep later offsets consistent by pushing a delta through updateSiblingOffsets,
 * while inserts and removals that must edit the text go to the document's modifier as range
 * replacements. Attribute changes on adopted tags invalidate the style and value-reference caches
 * and report the previous attribute map to a DefaultDocument.
 */
package com.m7.wide.mldoc;

import com.m7.util.StringUtil;
import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.CssPropertyValue;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.DocumentStyle;
import com.m7.wide.mldoc.elemkit.ExpressionElem;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.mldoc.elemkit.VarDeclarationElem;
import com.m7.wide.mldoc.internal.ElemCollector;
import com.m7.wide.mldoc.internal.TagValidator;
import com.m7.wide.mldoc.parser.AttrValueParser;
import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Node in the element tree. The parent link, the parent's child list and mIndexInParent must
 * agree, so that the parent's mChildren.get(mIndexInParent) is this node; insertChildBefore and
 * removeChild keep them in step by renumbering later siblings.
 */
public class DefaultElem implements DocumentElement
{
    //
    // Type of this element.
    //
    private byte mElementType;

    //
    // The containing document of this element.
    //
    private Document mDocument;

    //
    // The document text of this element, if it was not yet adopted.
    //
    private String mText;

    //
    // The tag definition contained in this element, if any.
    //
    private TagDefinition mTagDefinition;

    //
    // The tag prefix, if any.
    //
    private String mPrefix;

    //
    // The attributes contained in this element, if any.
    // Maps TagAttribute to AttributeValue.
    //
    private HashMap mAttributes;

    //
    // A cached value reference.
    //
    private ValueReference mValRef;

    //
    // The CSS style of this element.
    //
    private CssStyle mCssStyle;

    //
    // Contains the children of this element, or null, if none.
    //
    private ArrayList mChildren;

    //
    // The parent of this element, or null, if none.
    //
    private DefaultElem mParent;

    //
    // The index of this element in its parent.
    //
    private short mIndexInParent;

    //
    // The offset in the document model.
    //
    // For an adopted element with a parent, this is the offset relative to
    // the end of the parent's own section.
    //
    // Else, this is the absolute offset.
    //
    private int mModelOffset;

    //
    // The doc model length of this element.
    //
    // Note that this is not the total length of the element, but only
    // the length of that section that corresponds to that particular part
    // of the document.
    //
    private int mModelLen;
    
    //
    // Bit flags.
    //
    private short mFlags;
    /**
     * Each flag is one bit of mFlags, so flags combine freely; a root element, for example, starts
     * with ADOPTED_FLAG | VALID_PREFIX, which is 0x0140. INHERITED_STYLE means mCssStyle is an
     * instance shared with the parent or a sibling, and CUSTOM_TAG_FLAG means mTagDefinition is
     * this element's private copy.
     */
    private static final short IMPLIED_FLAG         = 0x0001;
    private static final short EXTERNAL_FLAG        = 0x0002;
    private static final short PAGE_INCLUDED_FLAG   = 0x0004;
    private static final short CUSTOM_TAG_FLAG      = 0x0008;
    private static final short HAS_CSS_ATTR_FLAG    = 0x0010;
    private static final short INHERITED_STYLE      = 0x0020;
    private static final short ADOPTED_FLAG         = 0x0040;
    private static final short HAS_VALREF_ATTR_FLAG = 0x0080;
    private static final short VALID_PREFIX         = 0x0100;


    /** Constructor. */
    public DefaultElem(int elementType, Document doc)
    {
        // The int type is narrowed to a byte for storage, and getType widens it back to int.
        mElementType = (byte) elementType;
        mDocument = doc;

        // A root is adopted from the start, and because it has no parent, getModelOffset returns
        // its stored offset as an absolute one.
        if (elementType == ROOT_ELEMENT)
            mFlags |= ADOPTED_FLAG | VALID_PREFIX;
    }

    /**
     * Returns the parent used for the CSS cascade style inheritance.
     */
    protected DocumentElement getCssInheritanceParent()
    {
        return mParent;
    }

    /**
     * Copy-on-write access to the style. getCssStyle is called first so that a style computed on
     * demand exists. A read-only or shared (INHERITED_STYLE) instance is then cloned, so the
     * parent or sibling sharing it, and any caller holding the old instance, sees no change. A
     * null style, as for types getCssStyle does not style, is replaced by an empty one.
     */
    protected CssStyle getModifiableCssStyle()
    {
        getCssStyle();

        if( mCssStyle == null )
        {
            mCssStyle = new CssStyle();
        }
        else
        if( mCssStyle.isReadOnly() ||
            (mFlags & INHERITED_STYLE) != 0 )
        {
            // We must create a new instance of CssStyle, so that the
            // old returned instance does not get modified.
            mCssStyle = (CssStyle) mCssStyle.clone();
        }

        return mCssStyle;
    }

    /**
     * Hook that getCssStyle calls after each computation, even when the result is null; it does
     * nothing here.
     */
    protected void cssStyleChanged()
    {
    }

    /**
     * Called when one or more attributes have been changed.
     */
    protected void attributesChanged()
    {
        // Only adopted elements reach here, through internalAttrChanged. The styles of the whole
        // subtree are dropped, because attributes can map to CSS properties and children may
        // inherit this style. The cached value reference is dropped without touching attribute
        // sub-elements.
        assert isAdopted();
        invalidateCssStyle();
        invalidateCache( false );
    }

    /**
     * Invalidates the DefaultElem cache.
     */
    protected void invalidateCache( boolean invalidateAttrValuesCache )
    {
        // The value reference is derived from attributes, so any change clears it, and getValueRef
        // recomputes it on the next call. With the flag set, the clearing also recurses into every
        // element embedded in an attribute value, which is cast to DefaultElem.
        mValRef = null;

        if( invalidateAttrValuesCache && mAttributes != null )
        {
            Iterator iter = mAttributes.values().iterator();

            while( iter.hasNext() )
            {
                AttributeValue av = (AttributeValue) iter.next();

                if( av.getDocElement() != null )
                {
                    DefaultElem de = (DefaultElem) av.getDocElement();
                    de.invalidateCache( true );
                }
            }
        }
    }

    /**
     * oldAttributes is the name-to-value snapshot taken before the change. Local caches are
     * invalidated before the document is told, and a document that is not a DefaultDocument is not
     * notified.
     */
    private void internalAttrChanged( Map oldAttributes, String tagText )
    {
        assert isAdopted();

        attributesChanged();

        Document doc = getDocument();
        if( doc instanceof DefaultDocument )
        {
            ((DefaultDocument) doc).elementAttributesModified(
                this, oldAttributes, tagText );
        }
    }

    /**
     * Applies a name-to-value map, where a null value removes that attribute. With merge false,
     * the existing attributes and the CSS and value-ref flags are dropped first, so the map fully
     * replaces them; safeSetAttributeValue then sets the flags again for the attributes that need
     * them.
     */
    protected void setAttributeValues(
        Map map, boolean merge, String tagText )
    {
        boolean isAdopted = isAdopted();

        // The snapshot is taken before any change. getAttributeValues builds a new name-keyed map,
        // so later puts into mAttributes do not alter it.
        Map oldAttributes = null;
        if( isAdopted )
        {
            oldAttributes = getAttributeValues();
        }

        if( !merge )
        {
            mAttributes = null;
            mFlags &= ~(HAS_CSS_ATTR_FLAG | HAS_VALREF_ATTR_FLAG);
        }

        for( Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) iter.next();
            safeSetAttributeValue(
                (String) entry.getKey(), (AttributeValue) entry.getValue() );
        }

        if( isAdopted )
        {
            internalAttrChanged( oldAttributes, tagText );
        }
        else
        {
            // An unadopted element stores its own text, which no longer matches the new
            // attributes, so it is dropped; getText then returns null until setText is called
            // again.
            mText = null;
            invalidateCache( false );
            // The style is only invalidated if it was computed.
            if( mCssStyle != null )
                invalidateCssStyle();
        }
    }

    /**
     * Returns the inline style of the element.
     */
    protected CssStyle getInlineStyle()
    {
        // Null means there is no inline style, and computeTagCssStyle then has nothing to apply.
        return null;
    }

    /**
     * Sets/unsets the adopted flag.
     * For adopted elements, the parse model is the actual model, and all
     * offsets and length are taken directly from it.
     *
     * For unadopted elements, the model offsets and length are "virtual"
     * only, in the sense that there is no actual representation of the
     * element in the document model. The actual document model is the text
     * returned by getText().
     *
     * Any modification or variation of elements must be done through the
     * interface of Document.
     */
    protected void setAdopted( boolean isAdopted )
    {
        // Does nothing if the state is unchanged, so repeated calls, and recursion into children
        // that already match, are harmless.
        if( isAdopted == isAdopted() )
            return;

        // When unadopting, this element is handled before its children. A child that later calls
        // getModelOffset therefore sees its parent already unadopted, returning the absolute
        // offset saved here. Example: parent absolute 100 with own length 12 and child stored 3
        // gives the child absolute 115.
        if( !isAdopted )
        {
            // Save the absolute offset before changing the flags.
            mModelOffset = getModelOffset();

            mFlags &= ~ADOPTED_FLAG;
        }
        else
        {
            // Adopting takes the document from the parent, so the element must already have a
            // parent link, as set by insertChildBefore or setFutureParent.
            mDocument = mParent.getDocument();
        }

        //
        // Change the flag for all children.
        //
        if( mChildren != null )
        {
            // Children switch state before this element's offset is converted below. While
            // adopting, each child therefore converts its offset against this element's
            // still-absolute offset.
            int count = mChildren.size();
            for( int i = 0 ; i < count ; i++ )
            {
                DefaultElem elem = (DefaultElem) mChildren.get(i);
                elem.setAdopted( isAdopted );
            }
        }

        if( isAdopted )
        {
            //
            // Converts the offset from absolute to relative.
            // At this point, all children should be adopted too.
            //
            if( mParent != null )
            {
                // Converts absolute to relative by subtracting the end of the parent's own
                // section. Example: parent absolute 100 with own length 12 and element absolute
                // 115 stores 3.
                mModelOffset -= mParent.getModelOffset() +
                                mParent.getModelLength();

                assert mModelOffset >= 0;
            }

            mFlags |= ADOPTED_FLAG;
            // From now on, the text of an adopted element is read from the document.
            mText = null;

            // Values holding an embedded element are marked unknown. The next getAttributeValue
            // then parses them again and re-links the element to this tag at its adopted offset.
            if( mAttributes != null )
            {
                for( Iterator iter = mAttributes.values().iterator();
                     iter.hasNext();)
                {
                    AttributeValue av = (AttributeValue) iter.next();

                    if( av.getDocElement() != null )
                    {
                        av.setUnkown();
                    }
                }
            }
        }
    }

    /**
     * Computes the style for tag and expression elements. The parent is the CSS inheritance
     * parent, or the document's content root tag when there is none. If a parent style exists, the
     * document's cascade style wins. Otherwise a fresh empty style is started when there is an
     * inline style, a CSS-mapped attribute, or a non-inline parent whose style holds a property
     * that is not inherited. In every other case the parent's instance is shared. Attributes and
     * the inline style are then written onto the result, and any result other than the parent's is
     * completed by inheriting from it.
     */
    private CssStyle computeTagCssStyle( DocumentStyle documentStyle )
    {
        // Cleared first, because only the sharing branch below sets it again.
        mFlags &= ~INHERITED_STYLE;

        CssStyle cascadeStyle = documentStyle.getElemCascadeStyle( this );
        CssStyle inlineStyle = getInlineStyle();

        boolean hasCssAttr = (mFlags & HAS_CSS_ATTR_FLAG) != 0;

        DocumentElement parentElem = getCssInheritanceParent();
        if( parentElem == null )
            parentElem = getDocument().getContentRootTag();

        CssStyle result = null;

        CssStyle parentStyle =
            (parentElem != null ) ? parentElem.getCssStyle() : null;

        if( parentStyle != null )
        {
            if( cascadeStyle != null )
            {
                result = cascadeStyle;
            }
            else
            if( inlineStyle != null || hasCssAttr ||
                !parentStyle.isInlineDisplay() &&
                !isStyleInheritableAsIs(parentStyle) )
            {
                // Start with an empty CssStyle.
                result = new CssStyle();
            }
            else
            {
                // Share with parent.
                result = parentStyle;
                // Sharing avoids a copy. The flag makes getModifiableCssStyle clone the style
                // before any change, so the parent is never altered through this element.
                mFlags |= INHERITED_STYLE;
            }
        }
        else
        {
            // Without a parent style, the cascade style is used as is, and it may be null.
            result = cascadeStyle;
        }

        if( hasCssAttr || inlineStyle != null )
        {
            // Needs a writable target: a new style if nothing was chosen, or a clone if the chosen
            // style is read-only, such as one coming from the cascade.
            if( result == null )
            {
                result = new CssStyle();
            }
            else
            if( result.isReadOnly() )
            {
                // Clone the read-only instance.
                result = (CssStyle) result.clone();
            }

            // Attribute-derived properties are written first and inline properties second. When
            // both set the same property, the inline value is therefore written last.
            if( hasCssAttr )
                setCssAttributes( result );

            if( inlineStyle != null )
                result.setAllProperties( inlineStyle );
        }

        // Sharing already gives the parent's values. Any other result takes the parent's
        // properties it lacks through inherit, which returns the instance to keep.
        if( result != null &&
            parentStyle != null && result != parentStyle )
        {
            // Inherit the remaining properties from the parent style.
            result = result.inherit( parentStyle );
        }

        return result;
    }

    /**
     * Computes the style for text, white-space and entity content, which requires a parent. Under
     * an inline parent, the parent's instance is shared as is. Under a block parent, the style of
     * the nearest earlier text, white or entity sibling is reused, skipping any tag siblings in
     * between. With no such sibling, the parent's style is shared unless it sets a background
     * color or image; in that case a new style inheriting from the parent is made instead.
     */
    private CssStyle computeContentCssStyle()
    {
        CssStyle parentStyle = mParent.getCssStyle();
        if( parentStyle == null )
            return null;

        boolean sameAsParent = false;

        if( !parentStyle.isInlineDisplay() )
        {
            for( DocumentElement prevSibling = getPrevSibling() ;
               prevSibling != null ; prevSibling = prevSibling.getPrevSibling() )
            {
                int siblingType = prevSibling.getType();
                if( siblingType == TEXT_ELEMENT ||
                    siblingType == WHITE_ELEMENT ||
                    siblingType == ENTITY_ELEMENT )
                {
                    mFlags |= INHERITED_STYLE;
                    // This style is shared with that sibling, so it is flagged for copy-on-write,
                    // like a shared parent style.
                    return prevSibling.getCssStyle();
                }
            }

            sameAsParent = true;

            for( Iterator iter = parentStyle.getAllProperties() ;
                 iter.hasNext(); )
            {
                CssProperty prop = (CssProperty) iter.next();
                if( prop == CssProperty.BACKGROUND_COLOR ||
                    prop == CssProperty.BACKGROUND_IMAGE )
                {
                    sameAsParent = false;
                    break;
                }
            }
        }
        else
        {
            sameAsParent = true;
        }

        if( sameAsParent )
        {
            mFlags |= INHERITED_STYLE;
            return parentStyle;
        }

        // A fresh instance built through inherit, rather than the parent's own instance.
        return new CssStyle().inherit( parentStyle );
    }

    /**
     * True when every property set in the style is an inherited one, so a child could use the
     * style unchanged; an empty style gives true.
     */
    private boolean isStyleInheritableAsIs( CssStyle style )
    {
        for( Iterator iter = style.getAllProperties(); iter.hasNext(); )
        {
            CssProperty prop = (CssProperty) iter.next();
            if( !prop.isInherited() )
                return false;
        }

        return true;
    }

    /**
     * Sets the CSS properties that correspond to attributes.
     */
    private void setCssAttributes( CssStyle style )
    {
        // For each attribute that names a CSS property, its fixed value is parsed by that
        // property. An attribute is skipped without error if its value is not fixed, its property
        // name is unknown, or its text does not parse, leaving that property as it was.
        for( Iterator iter = mAttributes.keySet().iterator(); iter.hasNext(); )
        {
            TagAttribute attr = (TagAttribute) iter.next();
            String cssPropName = attr.getCssPropertyName();
            if( cssPropName == null )
                continue;

            String attrValue = ElementUtil.getFixedAttrValue(
                this, attr.getName() );
            if( attrValue == null )
                continue;

            CssProperty cssProp = CssProperty.getProperty( cssPropName );
            if( cssProp == null )
                continue;

            CssPropertyValue cssPropValue = cssProp.parseValueText( attrValue );
            if( cssPropValue != null )
            {
                style.setPropertyValue( cssProp, cssPropValue );
            }
        }
    }

    /**
     * Recursively invalidates the CSS style of this element and its children.
     */
    protected void invalidateCssStyle()
    {
        // Always descends, since a child can cache a style from its own cascade even when
        // nothing is cached here.
        mCssStyle = null;
        if( mChildren != null )
        {
            int count = mChildren.size();
            for( int i = 0 ; i < count ; i++ )
            {
                DefaultElem elem = (DefaultElem) mChildren.get(i);
                elem.invalidateCssStyle();
            }
        }
    }

    /**
     * Computes the value reference contained in this element, or null.
     */
    protected ValueReference computeValueRef()
    {
        // Scans attributes by subtype. A value-ref attribute holds the whole reference and ends
        // the scan, while var-name and field-name attributes each hold one part. HashMap iteration
        // order decides which attribute is seen first, so a var-name read earlier stays when the
        // value-ref value is not fixed.
        String varName = null;
        String fieldName = null;

        for( Iterator iter = mAttributes.keySet().iterator(); iter.hasNext(); )
        {
            TagAttribute ta = (TagAttribute) iter.next();
            String subtype = ta.getSubType();
            if( subtype == null )
                continue;

            if( subtype.equals("value-ref") )
            {
                //
                // The entire value-ref is in one attribute.
                //
                String valRefStr =
                    ElementUtil.getFixedAttrValue(
                   this, getAttributeValue(ta.getName()) );

                if( valRefStr != null )
                {
                    // Splits at the first dot: "order.total" gives variable "order" and field
                    // "total", and "a.b.c" gives "a" and "b.c". With no dot, or a leading dot at
                    // index 0, the whole string is the variable name.
                    int dotIndex = valRefStr.indexOf( '.' );
                    if( dotIndex > 0 )
                    {
                        varName = valRefStr.substring( 0, dotIndex );
                        fieldName = valRefStr.substring( dotIndex + 1 );
                    }
                    else
                    {
                        varName = valRefStr;
                        fieldName = null;
                    }
                }

                break;
            }
            else
            if( subtype.equals("var-name") )
            {
                //
                // The variable and field name are in different attributes.
                //
                varName = ElementUtil.getFixedAttrValue(
                   this, getAttributeValue(ta.getName()) );
            }
            else
            if( subtype.equals("field-name") )
            {
                //
                // The variable and field name are in different attributes.
                //
                fieldName = ElementUtil.getFixedAttrValue(
                   this, getAttributeValue(ta.getName()) );
            }
        }

        if( varName != null )
        {
            // An element counts as in the model when it is adopted or has a nonzero offset, and
            // its variable is then resolved at that offset through DocumentUtil. An unattached
            // element at offset 0 instead gets a new variable of unspecified type.
            if( isAdopted() || getModelOffset() != 0 )
            {
                //
                // This element is in the model. Use regular method
                // to resolve variable.
                //
                return DocumentUtil.createValueRef(
                    getDocument(), getModelOffset(), varName, fieldName );
            }
            else
            {
                //
                // This element is not in the model.
                // Create a variable with an unspecified type.
                //
                return new ValueReference(
                    new Variable( varName, DataType.getUnspecifiedType(),
                    Variable.AT_BEGIN_SCOPE ), fieldName );
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns true when there is no reference to check; otherwise returns the ValidationUtil
     * result, with any messages appended to errors. validate uses this result to decide whether to
     * check the declared variables.
     */
    protected boolean validateValueRef( List errors )
    {
        ValueReference valRef = getValueRef();
        if( valRef == null )
            return true;

        return ValidationUtil.validateValueRef( this, valRef, errors );
    }

    /**
     * Records dependencies of the file being collected on this element's value reference, if there
     * is one.
     */
    protected void collectValueRef( IArtifactCollectionMgr mgr )
    {
        ValueReference valRef = getValueRef();
        if( valRef != null )
            ElemCollector.createValueRefDependencies(
                mgr.getArtifactFileBeignCollected(), mgr, valRef, this );
    }

    /**
     * Updates a single attribute without notification; callers take the snapshot and invalidate
     * afterwards. A null value removes an attribute only if the definition knows its name, and the
     * map is kept even when emptied. An unknown name gets a custom attribute added to the
     * definition, and such attributes neither set the flags nor link embedded elements. Flags are
     * only set here, so one may stay set after removal; computeValueRef then simply returns null.
     */
    private void safeSetAttributeValue( String attrName, AttributeValue value )
    {
        TagAttribute attr = mTagDefinition.getAttribute( attrName );
        if( value == null )
        {
            if( mAttributes != null && attr != null )
                mAttributes.remove( attr );

            return;
        }

        if( mAttributes == null )
        {
            mAttributes = new HashMap();
        }

        if( attr == null )
        {
            attr = addCustomAttribute( attrName );
        }
        else
        {
            String subtype = attr.getSubType();
            if( subtype != null &&
                ( subtype.equals( "value-ref" ) ||
                  subtype.equals( "var-name" ) ||
                  subtype.equals( "field-name" ) ) )
                mFlags |= HAS_VALREF_ATTR_FLAG;

            if( attr.getCssPropertyName() != null )
                mFlags |= HAS_CSS_ATTR_FLAG;

            attrValueChanged( value, attr );
        }

        mAttributes.put( attr, value );
    }

    /**
     * Links an attribute's embedded element to this tag. Expression elements learn their
     * containing tag and attribute, and every embedded element takes this tag's offset;
     * setModelOffset asserts that the embedded element is unadopted.
     */
    private void attrValueChanged( AttributeValue value, TagAttribute ta )
    {
        DocumentElement avElem = value.getDocElement();
        if( avElem != null )
        {
            if( avElem instanceof ExpressionElem )
            {
                ((ExpressionElem) avElem).setContainingTag( this, ta );
            }

            avElem.setModelOffset( getModelOffset() );
        }
    }

    /**
     * The tag definition may be shared with other elements, so it is cloned once before the first
     * custom attribute is added, and CUSTOM_TAG_FLAG stops later calls from cloning again. The
     * caller must have checked that the name is not already defined.
     */
    protected TagAttribute addCustomAttribute( String attrName )
    {
        assert mTagDefinition.getAttribute( attrName ) == null;

        // Create a copy of the standard tag definition.
        if( (mFlags & CUSTOM_TAG_FLAG) == 0 )
        {
            mTagDefinition = (TagDefinition) mTagDefinition.clone();
            mFlags |= CUSTOM_TAG_FLAG;
        }

        // Custom attribute (not in template).
        TagAttribute attr = new TagAttribute( attrName );
        mTagDefinition.addAttribute( attr );
        return attr;
    }

    /**
     * Shifts everything after this element by delta. Later siblings store offsets relative to the
     * parent's own section, so each one is adjusted; their descendants are relative to them and
     * need no change. After the last sibling, the shift moves up to the parent's later siblings,
     * and so on upward. Example: if this element grows by 5, later siblings at 20 and 40 move to
     * 25 and 45, and then the parent's next sibling moves by 5. Recursion depth grows with the
     * number of later siblings.
     */
    private void updateSiblingOffsets( int delta )
    {
        if( delta == 0 )
            return;

        DefaultElem sibling = (DefaultElem) getNextSibling();
        if( sibling != null )
        {
            sibling.mModelOffset += delta;

            assert sibling.mModelOffset >= 0;

            sibling.updateSiblingOffsets( delta );
        }
        else
        if( mParent != null )
        {
            //
            // No sibling, "forward" the request to the parent.
            //
            mParent.updateSiblingOffsets( delta );
        }
    }
    
    /**
     * Inserts as a text edit. The child is wrapped in a fragment if needed and inserted as an
     * empty-range replacement, either at refChild's offset or at the end of this element's whole
     * span including children. Example: an element at 100 with total length 30 and no refChild
     * inserts at 130.
     */
    private void docInsertChildBefore(
        DocumentElement newChild, DocumentElement refChild )
    {
        int offset;

        if( !(newChild instanceof DocFragmentElem) )
            newChild = new DocFragmentElem( newChild );

        if( refChild != null )
            offset = refChild.getModelOffset();
        else
            offset = getModelOffset() + getTotalModelLength();

        //
        // Delegate to batch modifier.
        //
        Range range = new Range( offset, 0 );
        getDocument().getModifier().replace( range, (DocFragmentElem) newChild );
    }

    /**
     * Removes as a text edit: the child's full span, children included, is replaced with an empty
     * string.
     */
    private void docRemoveChild( DocumentElement childElem )
    {
        Range range = new Range(
            childElem.getModelOffset(),
            ElementUtil.getTotalElemLen(childElem) );

        getDocument().getModifier().replace( range, "" );
    }
    
    /**
     * Each fragment child goes before the same refChild, so their order is kept. Indexing by i
     * stays stable because insertChildBefore does not remove the children from the fragment.
     */
    private void insertFragmentBefore(
        DocFragmentElem fragment, DocumentElement refChild )
    {
        int count = fragment.getChildrenCount();
        for( int i = 0 ; i < count ; i++ )
        {
            insertChildBefore( fragment.getChild(i), refChild );
        }
    }

    /**
     * With delegateToDoc set on an adopted parent, the text edit is delegated and this method
     * makes no tree change itself. Otherwise the child is unlinked directly. Later offsets are
     * shifted back first, while the child is still in the list so that getNextSibling works. The
     * list is then renumbered, set to null if empty, and the child is unadopted, which makes its
     * offset absolute.
     */
    public void removeChild( DocumentElement element, boolean delegateToDoc )
    {
        assert element.getParent() == this;

        boolean isAdopted = isAdopted();

        if( delegateToDoc && isAdopted )
        {
            docRemoveChild( element );
            return;
        }

        // cast to local instance
        DefaultElem de = (DefaultElem) element;

        if( isAdopted )
        {
            // Example: removing a child with total length 30 moves every later offset back by 30.
            de.updateSiblingOffsets( -(de.getTotalModelLength()) );
        }

        //
        // Remove the child.
        //
        int childIndex = de.mIndexInParent;

        mChildren.remove( childIndex );

        int count = mChildren.size();
        if(count == 0)
        {
            // An empty child list becomes null, which getChildrenCount and getTotalModelLength
            // treat as having no children.
            mChildren = null;
        }
        else
        {
            for( int i = childIndex ; i < count ; i++ )
            {
                DefaultElem ele = (DefaultElem) mChildren.get(i);
                ele.mIndexInParent--;
            }
        }

        // The child's parent link still points here, so unadopting computes its absolute offset
        // from this element before storing it.
        de.setAdopted( false );

        // Cache invalidation is skipped while the DefaultDocument is parsing; mDocument must be a
        // DefaultDocument at this point.
        if( !((DefaultDocument) mDocument).isParsing() )
        {
            invalidateCache( false );
        }
    }

    /**
     * Returns a String representation of the element.
     * For debugging only.
     */
    public String toString()
    {
        // Debug output lists one field per line, with the type named from the element constants,
        // or a placeholder for an unknown type.
        StringBuffer buffer = new StringBuffer();

        String typeStr;

        if( mElementType == ROOT_ELEMENT )
            typeStr = "ROOT_ELEMENT";
        else
        if( mElementType == DOC_FRAGMENT_ELEMENT )
            typeStr = "DOC_FRAGMENT_ELEMENT";
        else
        if( mElementType == TAG_ELEMENT )
            typeStr = "TAG_ELEMENT";
        else
        if( mElementType == END_TAG_ELEMENT )
            typeStr = "END_TAG_ELEMENT";
        else
        if( mElementType == TEXT_ELEMENT )
            typeStr = "TEXT_ELEMENT";
        else
        if( mElementType == WHITE_ELEMENT )
            typeStr = "WHITE_ELEMENT";
        else
        if( mElementType == COMMENT_ELEMENT )
            typeStr = "COMMENT_ELEMENT";
        else
        if( mElementType == SERVER_SCRIPT_ELEMENT )
            typeStr = "SERVER_SCRIPT_ELEMENT";
        else
        if( mElementType == EXPRESSION_ELEMENT )
            typeStr = "EXPRESSION_ELEMENT";
        else
        if( mElementType == ENTITY_ELEMENT )
            typeStr = "ENTITY_ELEMENT";
        else
            typeStr = "!!???!!";

        buffer.append( "type=" + typeStr + '\n' );

        if( mTagDefinition != null )
            buffer.append( "tagName=" + mTagDefinition.getName() + '\n' );
        
        if( mPrefix != null )
            buffer.append( "tagPrefix=" + mPrefix + '\n' );

        buffer.append( "offset=" + getModelOffset() + '\n' );
        buffer.append( "len=" + getModelLength() + '\n' );

        // Implied elements have no text of their own. For other elements, at most the first 20
        // characters are shown, so a 50-character text shows only its first 20.
        if( !isImplied() )
        {
            String text = getText();

            if( text != null )
            {
                text = text.substring( 0, Math.min(text.length(), 20) );
                buffer.append( "text=" + StringUtil.getVisibleString(text) );
            }
        }

        return buffer.toString();
    }

    //
    // Begin interface DocumentElement.
    //

    public int getType()
    {
        return mElementType;
    }

    public Document getDocument()
    {
        return mDocument;
    }

    public AttributeValue getAttributeValue( String attrName )
    {
        // Returns null when there are no attributes, no tag definition, or no attribute of that
        // name in the definition.
        if( mAttributes == null || mTagDefinition == null )
            return null;

        TagAttribute attr = mTagDefinition.getAttribute( attrName );
        if( attr == null )
            return null;

        AttributeValue av = (AttributeValue) mAttributes.get( attr );
        // A value of kind UNKNOWN is parsed on first read, and its embedded element is then linked to
        // this tag. The document must be a DefaultDocument.
        if( av != null && av.getKind() == AttributeValue.UNKNOWN )
        {
            Document doc = getDocument();
            AttrValueParser avp = ((DefaultDocument) doc).getAttrValueParser();
            avp.parseAttrValue( av, attrName, this );

            // Re-linking after parsing gives the newly parsed embedded element this tag's offset
            // and, for expressions, its containing tag.
            attrValueChanged( av, attr );
        }

        return av;
    }

/**
* TODO: implementer batch modifier
*/
    public void setAttributeValue( String attrName, AttributeValue value )
    {
        // Only tag elements carry attributes, so calls on other types are ignored. Otherwise this
        // follows setAttributeValues for a single attribute, passing no tag text to the document.
        if(mElementType != TAG_ELEMENT)
        {
            return;
        }

        boolean isAdopted = isAdopted();

        Map oldAttributes = null;
        if( isAdopted )
        {
            oldAttributes = getAttributeValues();
        }

        safeSetAttributeValue( attrName, value );

        if( isAdopted )
        {
            internalAttrChanged( oldAttributes, null );
        }
        else
        {
            mText = null;
            invalidateCache( false );
            if( mCssStyle != null )
                invalidateCssStyle();
        }
    }

/**
* TODO: implementer batch modifier
*/
    public void setAttributeValues( Map map )
    {
        // Merges into the existing attributes; only tag elements are affected.
        if(mElementType == TAG_ELEMENT)
        {
            setAttributeValues( map, true, null );
        }
    }

/**
* TODO: implementer batch modifier
*/
    public void replaceAttributeValues( Map attrToValue )
    {
        // Replaces all attributes with the map; only tag elements are affected.
        if(mElementType == TAG_ELEMENT)
        {
            setAttributeValues( attrToValue, false, null );
        }
    }

    /**
     * True once the map exists, even if later removals have emptied it.
     */
    public boolean hasAttributes()
    {
        return mAttributes != null;
    }

    public List getAttributeNames()
    {
        if( mAttributes == null )
            return Collections.EMPTY_LIST;

        // The list is built in HashMap iteration order, which need not match the attribute order
        // in the source tag.
        List names = new ArrayList( mAttributes.size() );

        for( Iterator iter = mAttributes.keySet().iterator(); iter.hasNext(); )
        {
            names.add( ((TagAttribute) iter.next()).getName() );
        }

        return names;
    }

    public Collection getAttributes()
    {
        // Returns HashMap's live key-set view, which reflects later changes; the empty case
        // returns an immutable list.
        return (mAttributes != null ? mAttributes.keySet() : Collections.EMPTY_LIST);
    }

    /**
     * Returns a new map from attribute name to value, or an immutable empty map. The values are
     * the stored objects, not copies, and UNKNOWN values are not parsed here.
     */
    public Map getAttributeValues()
    {
        if( mAttributes == null )
            return Collections.EMPTY_MAP;

        HashMap values = new HashMap( mAttributes.size() );

        for( Iterator iter = mAttributes.entrySet().iterator();
                iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) iter.next();
            TagAttribute ta = (TagAttribute) entry.getKey();
            values.put( ta.getName(), entry.getValue() );
        }

        return values;
    }

    public Map getElemAttrValues()
    {
        if( mAttributes == null )
            return Collections.EMPTY_MAP;

        Map values = null;

        for( Iterator iter = mAttributes.keySet().iterator();
                iter.hasNext(); )
        {
            TagAttribute ta = (TagAttribute) iter.next();
            String attrName = ta.getName();

            // Reads through getAttributeValue, so UNKNOWN values are parsed and linked as a side
            // effect; only values with an embedded element are kept.
            AttributeValue av = getAttributeValue( attrName );
            if( av != null && av.getDocElement() != null )
            {
                if( values == null )
                    values = new HashMap();

                values.put( attrName, av );
            }
        }

        // Returns an immutable empty map when no value had an embedded element.
        if( values == null )
            values = Collections.EMPTY_MAP;

        return values;
    }

    public CssStyle getCssStyle()
    {
        // A null style is not cached, so element types that get no style are re-evaluated on each
        // call.
        if( mCssStyle != null )
        {
            return mCssStyle;
        }

        CssStyle result = null;

        // Root, fragment, end tag and comment elements get no style, while server-script elements
        // get an empty one.
        if( mElementType == TEXT_ELEMENT || 
            mElementType == WHITE_ELEMENT || 
            mElementType == ENTITY_ELEMENT )
        {
            result = computeContentCssStyle();
        }
        else
        if( mElementType == EXPRESSION_ELEMENT ||
            mElementType == TAG_ELEMENT )
        {
            DocumentStyle docStyle =
                getDocument().getDocumentStyle();

            result = computeTagCssStyle( docStyle );
        }
        else
        if( mElementType == SERVER_SCRIPT_ELEMENT )
        {
            result = new CssStyle();
        }

        mCssStyle = result;
        cssStyleChanged();
        return result;
    }

    public int getChildrenCount()
    {
        return (mChildren != null ? mChildren.size() : 0);
    }

    /**
     * There is no range check: an out-of-range index throws, and so does any index when the
     * element has no children.
     */
    public DocumentElement getChild( int index )
    {
        return (DocumentElement) mChildren.get( index );
    }

    public DocumentElement getParent()
    {
        return mParent;
    }

    /**
     * Sets only the parent link, which getCssInheritanceParent returns. This element is not added
     * to elem's children, and its index keeps its old value.
     */
    public void setProxyCssParent( DocumentElement elem )
    {
        mParent = (DefaultElem) elem;
    }

    /**
     * Lets an unadopted element know its parent before insertion, so that a later setAdopted(true)
     * can take the parent's document.
     */
    public void setFutureParent( DocumentElement elem )
    {
        assert !isAdopted();
        mParent = (DefaultElem) elem;
    }

    public DocumentElement getPrevSibling()
    {
        // Siblings are found through the index in the parent, so they depend on mIndexInParent
        // being current.
        if( mParent != null && mIndexInParent != 0 )
            return mParent.getChild(mIndexInParent - 1);

        return null;
    }

    public DocumentElement getNextSibling()
    {
        if( mParent != null &&
            mIndexInParent != mParent.getChildrenCount() - 1 )
        {
            return mParent.getChild( mIndexInParent + 1 );
        }

        return null;
    }

/**
* TODO: implementer batch modifier
*/
    public final void appendChild( DocumentElement element )
    {
        insertChildBefore( element, null );
    }

/**
* TODO: implementer batch modifier
*/
    public void insertChildBefore(
        DocumentElement newChild, DocumentElement refChild )
    {
        // Only root, fragment and tag elements take children. refChild must be a child of this
        // element, and newChild must not be adopted.
        assert mElementType == ROOT_ELEMENT ||
               mElementType == DOC_FRAGMENT_ELEMENT ||
               mElementType == TAG_ELEMENT;

        assert refChild == null || refChild.getParent() == this;
        assert !newChild.isAdopted();

        boolean isAdopted = isAdopted();

        //
        // An external child asks to be added to this adopted parent.
        // Delegate to the document modifier and return.
        //
        if( isAdopted && newChild.getModelOffset() == 0 &&
            newChild.getModelLength() == 0 && !newChild.isImplied() )
        {
            // Reached only for a non-implied child with zero offset and length. Implied elements,
            // which always have zero length, are linked directly below instead.
            docInsertChildBefore( newChild, refChild );
            return;
        }
        else
        if( newChild instanceof DocFragmentElem )
        {
            // A fragment is never linked itself; its children are inserted in its place.
            insertFragmentBefore( (DocFragmentElem) newChild, refChild );
            return;
        }

        //
        // Insertion of regular element.
        //
        if( mChildren == null )
        {
            mChildren = new ArrayList();
        }

        // Inserting at refChild's index pushes refChild and the later children one place back;
        // without refChild, the child is appended.
        int index = refChild != null ? 
                    ((DefaultElem)refChild).mIndexInParent : mChildren.size();

        // cast the final child element to local instance
        DefaultElem de = (DefaultElem) newChild;

        // The child takes this element's document, its index and its parent link. Its style is
        // dropped because its inheritance parent has changed.
        de.mDocument = mDocument;
        de.mIndexInParent = (short) index;
        de.mParent = this;

        // Invalidate the style of the child.
        de.invalidateCssStyle();

        mChildren.add( index, newChild );

        int count = mChildren.size();
        for( int i = index+1 ; i < count ; i++ )
        {
            DefaultElem ele = (DefaultElem) mChildren.get(i);
            ele.mIndexInParent++;
        }

        // The total length is measured while the child is still unadopted, when it is summed from
        // its children. Once adopted, it would be measured up to the next element's offset, which
        // has not been shifted yet. Later elements then move forward by that length, for example
        // by 30 for a 30-character child.
        if( isAdopted )
        {
            //
            // Re-adopt the child.
            //
            int totalLen = de.getTotalModelLength();
            de.setAdopted( true );

            de.updateSiblingOffsets( totalLen );
        }

        //
        // Invalidate, to force recomputation.
        //
        if( !((DefaultDocument)mDocument).isParsing() )
        {
            invalidateCache( false );
        }
    }

/**
* TODO: implementer batch modifier
*/
    public final void removeChild( DocumentElement element )
    {
        removeChild( element, true );
    }

    /**
     * Adopted offsets are relative to the end of the parent's own section, so ancestor offsets are
     * added recursively. Example: parent absolute 40 with own length 8 and child stored 2 gives
     * 50.
     */
    public int getModelOffset()
    {
        if( mParent != null && isAdopted() )
        {
            // Adds the parent's offset.
            return mModelOffset + mParent.getModelOffset() +mParent.getModelLength();
        }

        return mModelOffset;
    }

    public void setModelOffset( int offset )
    {
        // Only unadopted elements take an offset directly; adopted offsets change through the tree
        // operations.
        assert offset >= 0;
        assert !isAdopted();

        mModelOffset = offset;
    }

    public int getModelLength()
    {
        return mModelLen;
    }

    public void setModelLength( int len )
    {
        assert len >= 0;
        assert !isImplied() || len == 0;

        // For an adopted element, a length change moves everything after it. Its children follow
        // by themselves, because their offsets are relative to the end of this section. Example: a
        // length change from 10 to 14 shifts later elements by 4.
        if( isAdopted() )
        {
            int delta = len - mModelLen;

            mModelLen = len;

            if( delta != 0 )
            {
                updateSiblingOffsets( delta );
            }
        }
        else
        {
            mModelLen = len;
        }
    }

    public String getText()
    {
        // An adopted element reads exactly its own section from the document, not the text of its
        // children.
        if( isAdopted() )
        {
            int offset = getModelOffset();

            return getDocument().getText( offset, getModelLength() );
        }

        return mText;
    }

    public void setText( String text )
    {
        assert !isAdopted();

        // Compares references, so only the same String instance returns early. The model length
        // follows the text, and is 0 for null.
        if( text == mText )
            return;

        mText = text;
        setModelLength( (text != null ? text.length() : 0) );
    }

    public int getTotalModelLength()
    {
        // Without children, the total length is the element's own section.
        if( mChildren == null )
        {
            return getModelLength();
        }

        // For an adopted element with children, the total length is the distance to the next
        // element in document order. For example, offset 100 with the next sibling at 130 gives
        // 30. Ancestors are checked upward, and otherwise the document length is the end.
        if( isAdopted() )
        {
            int nextOffset;

            DocumentElement nextSibling = getNextSibling();
            if( nextSibling != null )
            {
                nextOffset = nextSibling.getModelOffset();
            }
            else
            {
                for( DocumentElement anc = mParent ;
                     nextSibling == null && anc != null ; anc = anc.getParent() )
                {
                    nextSibling = anc.getNextSibling();
                }

                if( nextSibling != null )
                    nextOffset = nextSibling.getModelOffset();
                else
                    nextOffset = getDocument().getLength();
            }

            return ( nextOffset - getModelOffset() );
        }
        else
        {
            // An unadopted element sums its own length and each child's total, recursively.
            // Example: own length 10 with children of totals 5 and 7 gives 22.
            int totalLen = getModelLength();

            int count = mChildren.size();
            for( int i = 0 ; i < count ; i++ )
            {
                DocumentElement child = (DocumentElement) mChildren.get(i);
                totalLen += child.getTotalModelLength();
            }

            return totalLen;
        }
    }

    public boolean isAdopted()
    {
        return (mFlags & ADOPTED_FLAG) != 0;
    }

    public boolean isImplied()
    {
        return (mFlags & IMPLIED_FLAG) != 0;
    }

    public void setImplied( boolean isImplied )
    {
        // An implied element must have zero length.
        assert !isImplied || mModelLen == 0;

        if( isImplied )
            mFlags |= IMPLIED_FLAG;
        else
            mFlags &= ~IMPLIED_FLAG;
    }

    public void setExternal(boolean isExternal, boolean isPageIncluded, IncludeElem inculeElem )
    {
        // Page-included is kept only together with external, and clearing external clears both.
        if( isExternal )
        {
            mFlags |= EXTERNAL_FLAG;

            if( isPageIncluded )
                mFlags |= PAGE_INCLUDED_FLAG;
            else
                mFlags &= ~PAGE_INCLUDED_FLAG;
        }
        else
        {
            mFlags &= ~(EXTERNAL_FLAG | PAGE_INCLUDED_FLAG);
        }
    }

    public boolean isExternal()
    {
        return (mFlags & EXTERNAL_FLAG) != 0;
    }

    public boolean isPageIncluded()
    {
        return (mFlags & PAGE_INCLUDED_FLAG) != 0;
    }

    public TagDefinition getTagDefinition()
    {
        return mTagDefinition;
    }

    public void setTagDefinition( TagDefinition td )
    {
        // Must be set before any attribute, because attributes are keyed by this definition's
        // TagAttribute objects.
        assert mElementType == TAG_ELEMENT ||
               mElementType == END_TAG_ELEMENT;

        assert !hasAttributes();
        mTagDefinition = td;
    }

    public String getTagPrefix()
    {
        return mPrefix;
    }

    public void setTagPrefix( String prefix, boolean isValidPrefix )
    {
        assert mElementType == TAG_ELEMENT ||
               mElementType == END_TAG_ELEMENT;

        // The prefix and its validity are stored together; only tag and end tag elements take a
        // prefix.
        mPrefix = prefix;

        if( isValidPrefix )
            mFlags |= VALID_PREFIX;
        else
            mFlags &= ~VALID_PREFIX;
    }

    public boolean isValidPrefix()
    {
        return (mFlags & VALID_PREFIX) != 0;
    }

    /**
     * Elements without a tag definition simply return what setValueRef stored. Tags compute the
     * reference from attributes on first use, and only when an attribute of value-ref, var-name or
     * field-name subtype was set. A null result is not cached and is recomputed on each call, and
     * invalidateCache clears a cached one.
     */
    public ValueReference getValueRef()
    {
        if( mTagDefinition == null )
        {
            return mValRef;
        }

        if( (mFlags & HAS_VALREF_ATTR_FLAG) == 0 )
            return null;

        if( mValRef == null )
        {
            mValRef = computeValueRef();
        }

        return mValRef;
    }

    /**
     * For tags, the reference is written back into attributes. The first value-ref attribute of
     * the definition is used if there is one; otherwise the var-name and field-name attributes are
     * used. Requires a non-null valRef, and a tag element must be unadopted.
     */
    public void setValueRef( ValueReference valRef )
    {
        if( mTagDefinition != null )
        {
            assert !isAdopted();

            //
            // Update/set the corresponding attributes.
            //
            String varName = valRef.getVariable().getName();
            String fieldName = valRef.getFieldName();

            String valRefAttrName = null;
            String varAttrName = null;
            String fieldAttrName = null;

            List taList = mTagDefinition.getAttributes();
            int count = taList.size();

            for( int i = 0 ; i < count ; i++ )
            {
                TagAttribute ta = (TagAttribute) taList.get(i);

                String subtype = ta.getSubType();
                if( subtype == null )
                    continue;

                if( subtype.equals("value-ref") )
                {
                    valRefAttrName = ta.getName();
                    break;
                }
                else
                if( subtype.equals("var-name") )
                {
                    varAttrName = ta.getName();
                }
                else
                if( subtype.equals("field-name") )
                {
                    fieldAttrName = ta.getName();
                }
            }

            if( valRefAttrName != null )
            {
                // Example: variable "order" with field "total" gives "order.total", and without a
                // field the result is just "order".
                String valRefStr = varName;
                if( fieldName != null )
                {
                    valRefStr += '.';
                    valRefStr += fieldName;
                }

                setAttributeValue(
                    valRefAttrName, new AttributeValue( valRefStr ) );
            }
            else
            {
                assert varAttrName != null;
                assert fieldAttrName != null || fieldName == null;

                setAttributeValue(
                    varAttrName, new AttributeValue( varName ) );

                // A null field removes the field attribute.
                if( fieldAttrName != null )
                    setAttributeValue(
                        fieldAttrName, fieldName != null ?
                        new AttributeValue( fieldName ) : null );
            }
        }

        // Stored last, because each setAttributeValue above clears mValRef through
        // invalidateCache.
        mValRef = valRef;
    }

    /**
     * Validates this element.
     * 
     * @param errors A List of error messages. If errors are found, then error
     * messages are appended to this List.
     */
    public void validate( List errors )
    {
        boolean valRefValid = validateValueRef( errors );
        if( valRefValid && this instanceof VarDeclarationElem )
        {
            // Validate the variables only if the value ref is valid, since
            // otherwise there are already error messages from validating the
            // value ref.
            VarDeclarationElem vde = (VarDeclarationElem) this;

            int count = vde.getCountVariables();
            for( int i = 0 ; i < count ; i++ )
            {
                ValidationUtil.validateVar(
                    this, vde.getVariable(i), errors );
            }
        }

        // Tag and end tag elements also go through TagValidator, whether or not the earlier checks
        // failed.
        int elemType = getType();

        //
        // If this is a tag element, let's validate it with some
        // specialized rules.
        //
        if( elemType == TAG_ELEMENT || elemType == END_TAG_ELEMENT )
        {
            TagValidator.validate( this, errors );
        }
    }

    /**
     * Value-reference dependencies are collected before the general artifacts.
     */
    public void collectArtifacts( IArtifactCollectionMgr collectionMgr )
    {
        collectValueRef( collectionMgr );
        ElemCollector.collectArtifacts( collectionMgr, this );
    }

    /**
     * Reports no dependency on files and returns 0.
     */
    public int fileChanged( URL fileUrl )
    {
        return 0;
    }

    /**
     * Returns 2 as soon as one declared variable reports a type change for the class, and 0
     * otherwise; elements that declare no variables always return 0.
     */
    public int typeChanged( String className )
    {
        if( this instanceof VarDeclarationElem )
        {
            VarDeclarationElem vde = (VarDeclarationElem) this;

            int count = vde.getCountVariables();
            for( int i = 0 ; i < count ; i++ )
            {
                Variable var = vde.getVariable(i);
                if( var.checkTypeChange( className ) )
                    return 2;
            }
        }
    
        return 0;
    }

    /**
     * Hook that does nothing here.
     */
    public void parsed()
    {
    }

    /**
     * Copies through Object.clone, which copies every field, then fixes what must not be shared,
     * and returns null if cloning is not supported. With cloneChildren, each child is cloned
     * deeply and re-parented to the copy, keeping its index; otherwise the copy has no children.
     * Attribute values are cloned into a new map with the same keys.
     */
    public DocumentElement clone( boolean cloneChildren )
    {
        DefaultElem elem = null;

        try
        {
            elem = (DefaultElem) super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            return null;
        }

        if( cloneChildren && mChildren != null )
        {
            // The cloned list first holds the original children, and each slot is then replaced by
            // that child's clone.
            elem.mChildren = (ArrayList) mChildren.clone();

            int count = getChildrenCount();
            for( int i = 0 ; i < count ; i++ )
            {
                DefaultElem childClone = (DefaultElem)
                        getChild(i).clone( true );

                childClone.mParent = elem;
                elem.mChildren.set( i, childClone );
            }
        }
        else
        {
            elem.mChildren = null;
        }

        if( mAttributes != null )
        {
            elem.mAttributes = new HashMap( mAttributes.size() );

            for( Iterator iter = mAttributes.entrySet().iterator();
                    iter.hasNext(); )
            {
                Map.Entry entry = (Map.Entry) iter.next();

                AttributeValue av = (AttributeValue) entry.getValue();
                av = (AttributeValue) av.clone();

                elem.mAttributes.put( entry.getKey(), av );
            }
        }

        // The text is read before the copy is unadopted, because an adopted original has a null
        // mText and the unadopted copy would return that. The copy is then detached: unadopted,
        // not external, with its own text and no cached style or value reference. setText must
        // come after setAdopted(false), since it asserts that the element is unadopted.
        String text = getText();
        elem.mCssStyle = null;
        elem.setAdopted( false );
        elem.setExternal( false , false, null );
        elem.setText( text );
        elem.mValRef = null;

        return elem;
    }

    /**
     * The default clone copies the whole subtree.
     */
    public Object clone()
    {
        return clone( true );
    }
}
