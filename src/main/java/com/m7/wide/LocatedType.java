package com.m7.wide;

import java.io.File;

/**
 * This will be used to provide information about any located types
 */
public class LocatedType {
    /**
     * @param typeName The type name that is located and whose reference is wrapped by this wrapper
     * @param fsLocation The location of this type
     */
    public LocatedType(String typeName, File fsLocation) {
        mTypeName = typeName;
        mLocation = fsLocation;
    }
    
    /**
     * @return The type name that is located and whose reference is wrapped by this wrapper
     */
    public String getTypeName() {
        return mTypeName;
    }
    
    /**
     * @return The location of this type
     */
    public File getTypeLocation() {
        return mLocation;
    }
    
    @Override
    public String toString() {
        // A null location prints as "N/A", for example "Foo located at:N/A". A null type name
        // prints as "null".
        return new String(mTypeName + " located at:"+((mLocation == null) ? "N/A" : mLocation.toString()));
    }
    
    String mTypeName;
    File mLocation;
}
