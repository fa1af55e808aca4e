/*
 * Base for persistence stores. It keeps the database folder, the create flag given at construction
 * and the persistable definitions, and finds a definition by its store type.
 */
package com.m7.wide.storage;

import java.io.File;

public abstract class AbstractStore implements IPersistenceStore
{
    protected File        mDbLocation;
    protected boolean     mCreate;
    private PersistableDefinition[] mDefinitions;


    public AbstractStore( File dbLocation, boolean create )
    {
        mDbLocation = dbLocation;
        mCreate = create;
    }

    public File getDbFolder()
    {
        return mDbLocation;
    }

    public void preClose()
    {
    }

    public void setPersistableDefinitions( PersistableDefinition[] definitions )
                                    throws StorageException
    {
        mDefinitions = definitions;
    }

    public PersistableDefinition[] getPersistableDefinitions()
    {
        return mDefinitions;
    }

    /**
     * Returns the first definition whose type is the same object as type, or null;
     * setPersistableDefinitions must have been called with a non-null array first.
     */
    public PersistableDefinition getDefinition( StoreType type )
    {
        for ( int i = 0; i < mDefinitions.length; i++ ) {
            if ( mDefinitions[i].getType() == type ) {
                return mDefinitions[i];
            }
        }
        return null;
    }
}
