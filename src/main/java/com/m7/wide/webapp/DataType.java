package com.m7.wide.webapp;

import com.m7.util.ObjectUtil;
import com.m7.util.TypeUtil;
import com.m7.wide.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A data type in a web app, defined by a name and a list of fields.
 * The fields are loaded lazily through the owning web app on first use.
 *
 * @see com.m7.wide.webapp.DataType.Field
 */

public class DataType
{
    private WebApp          mWebApp;
    private short           mFlags;
    private String          mName;
    private List/*<Field>*/ mFields;
    private DisplayFilter   mDisplayFilter;
    private DataType        mComponentType;
    
    private static final short ARRAY_TYPE = 0x01;
    private static final short ENUMERABLE_TYPE = 0x02;
    private static final short UNKNOWN_FIELDS = 0x04;
    private static final short UNKNOWN_TYPE = 0x08;
    private static final short NUMERIC_TYPE = 0x10;
    private static final short BOOLEAN_TYPE = 0x20;
    private static final short STRING_TYPE = 0x40;
    private static final short DATE_TYPE = 0x0080;
    private static final short LOADED = 0x0100;
    private static final short CLASS_ASSOCIATED = 0x0200;
    private static final short INHERIT = 0x0400;
    private static final short PROP_ACCESSS = 0x0800;
    private static final short SYNTHETIC = 0x1000;

    /**
     * Flags cleared by setLoaded(false) so the next load recomputes them. ARRAY_TYPE,
     * UNKNOWN_FIELDS and DATE_TYPE are not in this set and survive a reload.
     */
    private short LOAD_TYPE_FLAGS = (ENUMERABLE_TYPE | UNKNOWN_TYPE);

    public DataType(String typeName, WebApp webApp)
    {
        // mWebApp is assigned only after the private constructor runs, since the call to this()
        // must come first.
        this(typeName, computeTypeFlags(typeName));
        mWebApp = webApp;
    }
    
    private static short computeTypeFlags(String type) {
        short flags = 0;
        // Only these exact fully qualified or primitive names get a kind flag, e.g. "int" and
        // "java.lang.Integer" are numeric, but "java.math.BigDecimal" and "char" get no flag.
        if (type.equals(String.class.getName())) {
            flags |= STRING_TYPE;
        }
        else if (type.equals(Boolean.class.getName()) || type.equals(Boolean.TYPE.getName())) {
            flags |= BOOLEAN_TYPE;
        }
        else if (type.equals(Integer.class.getName()) || 
                 type.equals(Integer.TYPE.getName()) ||
                 type.equals(Float.class.getName()) || 
                 type.equals(Float.TYPE.getName()) ||
                 type.equals(Double.class.getName()) || 
                 type.equals(Double.TYPE.getName()) ||
                 type.equals(Short.class.getName()) || 
                 type.equals(Short.TYPE.getName()) ||
                 type.equals(Long.class.getName()) || 
                 type.equals(Long.TYPE.getName()) ||
                 type.equals(Byte.class.getName()) || 
                 type.equals(Byte.TYPE.getName()) ||
                 type.equals(Number.class.getName())) {
            flags |= NUMERIC_TYPE;
        }
        return flags;
    }

    private DataType(String typeName, short flags)
    {
        mName = typeName;
        // Every new type starts out loaded, inheriting and with property access, so load() runs
        // only after a call to setLoaded(false).
        mFlags = (short)(flags | LOADED | INHERIT | PROP_ACCESSS);
    }

    public String getName() { return mName; }

    /**
     * Returns web app that owns this datatype.
     */
    public WebApp getWebApp() { return mWebApp; }

    public Marker getMarker() { return null; }

    public void setDisplayFilter(DisplayFilter filter) { mDisplayFilter = filter; }

    /**
     * Returns true if this is a numeric type.
     */
    public boolean isNumeric() { return (mFlags & NUMERIC_TYPE) != 0; }

    /**
     * Returns true if this is a boolean type (including instances of java.lang.Boolean)
     * */
    public boolean isBoolean() { return (mFlags & BOOLEAN_TYPE) != 0; }
    
    /**
     * Returns true if this is a String type.
     */
    public boolean isString() { return (mFlags & STRING_TYPE) != 0; }

    /**
     * Returns true if this is a date type.
     */
    public boolean isDate() { checkLoad(); return (mFlags & DATE_TYPE) != 0; }
    
    /** Sets the date type flag. */
    public void setDate() { mFlags |= DATE_TYPE; }
    
    /**
     * Returns true if this is an array of particular component type.
     * @see #getComponentType
     */
    public boolean isArray() { return (mFlags & ARRAY_TYPE) != 0; }

    /**
     * Sets this DataType to be an array type with componentType of
     * given DataType.
     */
    public void setArray(DataType componentType)
    {
        // Unlike the enumerable flag, the array flag is never cleared by setLoaded(false).
        assert componentType != null;
        mFlags |= ARRAY_TYPE;
        mComponentType = componentType;
    }

    /**
     * If isArray() is true, returns the component type of this datatype, otherwise
     * the behavior is not specified.
     * @see #setArray
     */
    public DataType getComponentType() { checkLoad(); return mComponentType; }

    /**
     * Returns true if this DataType is an array or has been marked enumerable.
     */
    public boolean isEnumerable() { checkLoad(); return (mFlags & (ARRAY_TYPE | ENUMERABLE_TYPE)) != 0; }

    /**
     * Mark this datatype as enumerable with given DataType.
     */
    public void setEnumerable(DataType componentType)
    {
        // componentType may be null, e.g. when associateClass gets no generics type for an
        // enumerable class.
        mFlags |= ENUMERABLE_TYPE;
        mComponentType = componentType;
    }

    /**
     * If true, then the fields are not known for this DataType.
     * @see #setUnknownFields
     * @see #getFields
     */
    public boolean isUnknownFields() { checkLoad(); return (mFlags & UNKNOWN_FIELDS) != 0; }

    /**
     * Sets this DataType so that it's fields are not known.
     * @see #isUnknownFields
     * @see #getFields
     */
    public void setUnknownFields() { mFlags |= UNKNOWN_FIELDS; }

    /**
     * Returns true if this DataType is unknown. Loads the type first if it
     * has not been loaded yet.
     */
    public boolean isUnknown() { checkLoad(); return (mFlags & UNKNOWN_TYPE) != 0; }
    public void setUnknown() { mFlags |= UNKNOWN_TYPE; }

    /**
     * An identity test: only the shared instance counts, not another type with the same name.
     */
    public boolean isUnspecified() { return (this == UNSPECIFIED); }

    /**
     * Has no web app. It starts out loaded, so checkLoad never calls load() on it unless
     * setLoaded(false) is called.
     */
    private static final DataType UNSPECIFIED = new DataType("?unknown?", UNKNOWN_TYPE);

    public static DataType getUnspecifiedType() { return UNSPECIFIED; }

    /* special-case handling for (non-standard) Map Enteries */
    private static String MAP_ENTRY = "java.util.Map.Entry";
    
    /**
     * Associates this DataType with the given class. If the class
     * implements org.apache.commons.beanutils.DynaBean, then
     * the number and types of javaFields is unknown until runtime.
     */
    public void associateClass(Class c, DataType genericsComponentType)
    {
        // Runs once per type; later calls return at once, even with a different class or generics
        // type.
        if ((mFlags & CLASS_ASSOCIATED) != 0) return;

        mFlags |= CLASS_ASSOCIATED;

        // Arrays take precedence. The element type is resolved by name through the web app, so
        // mWebApp must be set.
        if (c.isArray()) {
            DataType componentType = mWebApp.getDataType(c.getComponentType().getName(), null);
            setArray(componentType);
        }
        // Maps enumerate their entries; their fields are not known.
        else if (Map.class.isAssignableFrom(c)) {
            // Without a generics type, the component type falls back to the web app's
            // "java.util.Map.Entry" type.
            setEnumerable(genericsComponentType != null ? genericsComponentType : mWebApp.getDataType(MAP_ENTRY, null));
            setUnknownFields();
        }
        else if (TypeUtil.isEnumerableClass(c)) {
            setEnumerable(genericsComponentType);
        }
        // special case for java.util.Date and its subclasses.
        else if (Date.class.isAssignableFrom(c)) {
            // Subclasses of Date get the flag too, and it survives setLoaded(false).
            setDate();
        }
        else {
            // Only interfaces that c declares directly are checked; a DynaBean inherited through a
            // superclass or superinterface is not seen here.
            Class[] interfaces = c.getInterfaces();

            for (int i = 0; i < interfaces.length; i++) {
                // Matched by name, so the beanutils classes need not be loadable.
                if (interfaces[i].getName().equals("org.apache.commons.beanutils.DynaBean")) {
                    setUnknownFields();
                    break;
                }
            }
        }
    }

    /**
     * Loads the fields of this type through the owning web app.
     */
    protected void load() { mWebApp.loadDataType(this, isInherit(), isPropertyAccess()); }

    public boolean isLoaded() { return ((mFlags & LOADED) != 0); }

    /**
     * This allows setting false to release resources used for fields and
     * also to set up the field list for a subsequent load.
     * <p>Setting to 'false' also clears the enumerable and unknown type flags.
     */
    public void setLoaded(boolean loaded) {
        if (loaded) {
            mFlags |= LOADED;
        } else {
            mFlags &= ~LOADED;
            // reset the load-dependent flags so that the next load
            // starts fresh.
            mFlags &= ~LOAD_TYPE_FLAGS;
            // Dropping the list frees the fields; the next checkLoad() calls load(), which fills
            // them again through addField.
            mFields = null;
        }
    }

    /** True if this is a (non-unique) synthetic type such as that for "implicit". */
    public boolean isSynthetic() { return (mFlags & SYNTHETIC) != 0; }
    public void setSynthetic(boolean synthetic) {
        if (synthetic) {
            mFlags |= SYNTHETIC;
        } else {
            mFlags &= ~SYNTHETIC;
        }
    }

    public boolean isInherit() { return (mFlags & INHERIT) != 0; }
    public void setInherit(boolean inherit) {
        // inherit is passed to load(), so it must be set while unloaded. New types start loaded,
        // so setLoaded(false) must come first when assertions are on.
        assert(!isLoaded());
        if (inherit) {
            mFlags |= INHERIT;
        } else {
            mFlags &= ~INHERIT;
        }
    }

    public boolean isPropertyAccess() { return (mFlags & PROP_ACCESSS) != 0; }
    /**
     * Also passed to load(); a change on a loaded type takes effect only after setLoaded(false).
     */
    public void setPropertyAccess(boolean pa) {
        if (pa) {
            mFlags |= PROP_ACCESSS;
        } else {
            mFlags &= ~PROP_ACCESSS;
        }
    }

    /**
     * Return true if it is possible for this type to have any fields. A type
     * that is not loaded yet may have fields; a loaded type has fields only
     * if its field list is not empty.
     */
    public boolean mightHaveFields()
    {
        // An unloaded type answers true without loading; on a loaded type getFields never triggers
        // a load.
        if (isLoaded()) {
            return !getFields().isEmpty();
        }
        else {
            return true;
        }
    }

    /**
     * Returns the fields for this DataType, loading them on first use.
     * @see #load
     */
    public List getFields() { checkLoad(); return (mFields == null) ? Collections.EMPTY_LIST : mFields; }

    /**
     * Returns a list of fields that should be displayed for this type of data type.
     * This provides a filter on the underlying getFields call. Certain data types may
     * provide a custom display filter to limit the set of fields made available in the IDE.
     */
    public List getDisplayFields()
    {
        List fields = getFields();

        if (mDisplayFilter != null) {
            // Make a copy of the list because the field filter will be modifying the fields list.
            fields = new ArrayList(fields);
            for (Iterator iter = fields.iterator(); iter.hasNext();) {
                Field filed = (Field)iter.next();
                if (!mDisplayFilter.acceptField(filed)) {
                    iter.remove();
                }
            }
        }
        return fields;
    }

    /**
     * Adds a field to this DataType. This is used by implementors
     * of load().
     * @see #load
     * @see #mFields
     */
    public void addField(Field field) {
        // Created on first add; until then getFields returns the shared empty list.
        if (mFields == null) {
            mFields = new ArrayList();
        }
        mFields.add(field);
    }
    
    public Field getField(String fieldName) {
        List fields = getFields();
        int n = fields.size();
        for (int i = 0; i < n; i++) {
            Field field = (Field)fields.get(i);
            // The first match in field order wins. A null fieldName never matches, since field
            // names are never null.
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns displayName (that may be the same as name or shorter than name)
     * of this DataType.
     */
    public String getDisplayName(boolean abbreviated)
    {
        String displayName;
        if (isArray()) {
            // Nested arrays recurse, adding " []" once per level.
            displayName = getComponentType().getDisplayName(abbreviated) + " []";
        } else {
            displayName = abbreviated ? ObjectUtil.getClassName(getName()) : getName();
            // The component is shown only for enumerables with known fields, so Map types, which
            // set unknown fields, never show it.
            if (isEnumerable() && (getComponentType() != null) && !isUnknownFields()) {
                displayName = displayName + '<' + getComponentType().getDisplayName(abbreviated) + '>';
            }
        }
        // Nested class names use '.' instead of '$', e.g. "a.Outer$Inner" becomes "a.Outer.Inner".
        displayName = displayName.replace('$', '.');
        return displayName;
    }

    /**
     * Returns true if typeName is the name of this type or the
     * type name of one of its fields.
     */
    public boolean dependsOn(String typeName)
    {
        // typeName must be non-null. Only direct fields are checked, not their own fields, and
        // this type is loaded if needed.
        if (typeName.equals(mName)) return true;

        List fields = getFields();
        int count = fields.size();

        for (int i = 0; i < count; i++) {

            Field field = (Field)fields.get(i);

            if (typeName.equals(field.getType().getName())) return true;
        }
        return false;
    }

    /**
     * Returns the name of this type, or of its component type if it has one.
     * Returns null if that type is unspecified, boolean, numeric or a string.
     **/
    public String getDependencyTypeName()
    {
        DataType dt = this;
        // For arrays and enumerables the component type is reported in place of this type.
        if (getComponentType() != null) {
            dt = getComponentType();
        }
        if (dt.isUnspecified() || dt.isBoolean() || dt.isNumeric() || dt.isString()) {
            return null;
        }
        return dt.getName();
    }

    public String toString() { return getName(); }

    /**
     * Returns true if the names and component types are equal,
     * and if a synthetic datatype, then all fields equal;
     * for non-synthetic data types,
     * the comparison is not recursive into the fields.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof DataType)) {
            return false;
        }
        DataType thatType = (DataType)obj;
        // getComponentType() may trigger a load on both types.
        boolean equals = ObjectUtil.equalObjects(getName(), thatType.getName()) &&
                         ObjectUtil.equalObjects(getComponentType(), thatType.getComponentType());

        // Synthetic data types conflate distinct data types... so for all subsequent comparisons to be valid, we
        // need to match on the the underlying data.
        if (equals && isSynthetic()) {
            // List.equals compares position by position, so the same fields in a different order
            // are not equal.
            equals = getFields().equals(thatType.getFields());
        }
        return equals;
    }

    /**
     * Uses only name and component type, never fields, so equal synthetic types still hash alike.
     */
    public int hashCode()
    {
        int hash = 0;
        String name = getName();
        if (name != null) {
            hash += name.hashCode();
        }
        DataType componentType = getComponentType();
        if (componentType != null) {
            hash += componentType.hashCode();
        }
        return hash;
    }

    private void checkLoad()
    {
        // LOADED is set before load() so that a re-entrant call from inside load() does not start
        // a second load.
        if (!isLoaded()) {
            setLoaded(true);
            load();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //                             Nested Classes
    ////////////////////////////////////////////////////////////////////////////

    /**
     * A field is the fundamental component of a data type, defined by a name and a type.
     */
    public static class Field
    {
        /**
         * Constructs a Field with given name and type. It is allowed to
         * construct a field with null for name.
         */
        public Field(String name, DataType type)
        {
            // A null name is stored as an empty string, so getName() never returns null.
            if (name == null) {
                name = "";
            }
            mName = name;
            mType = type;
        }

        public boolean isInherited() { return (mFlags & INHERITED) != 0; }
        public void setInherited(boolean b) {
            if (b) {
                mFlags |= INHERITED;
            } else {
                mFlags &= ~INHERITED;
            }
        }

        /**
         * Returns null.
         */
        public Marker getMarker(DataType parentType) { return null; }

        /**
         * Field name.
         */
        public String getName() { return mName; }

        /**
         * Type of this field.
         */
        public DataType getType() { return mType; }

        /**
         * Returns getName();
         */
        public String toString() { return getName(); }

        /**
         * Returns true if the names and types are equal.
         */
        public boolean equals(Object obj)
        {
            // Comparing types uses DataType.equals, which may load both types.
            if (!(obj instanceof Field)) {
                return false;
            }
            Field thatField = (Field)obj;
            return ObjectUtil.equalObjects(getName(), thatField.getName()) &&
                   ObjectUtil.equalObjects(getType(), thatField.getType());
        }

        ////////////////////////////////////////////////////////////////////////
        //                             Members
        ////////////////////////////////////////////////////////////////////////

        private String mName;
        private DataType mType;
        /**
         * Only the INHERITED bit is used; these flags are separate from the DataType flags.
         */
        private byte mFlags;
        static private final byte INHERITED = 0x01;
    }

    /**
     * A DisplayFilter allows a {@link DataType} to filter the fields returned by its
     * {@link DataType#getDisplayFields} method.
     */
    public interface DisplayFilter
    {
        /** Returns true if the field should accepted and displayed in the outline.  */
        public boolean acceptField(Field field);
    }

}
