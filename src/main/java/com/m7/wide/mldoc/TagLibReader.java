package com.m7.wide.mldoc;

import com.m7.wide.ConfigException;

import java.net.URL;
import java.util.Collection;

/**
 * Low-level tag library parsing interface.
 */
public interface TagLibReader
{
//------------------------------------------------------------------------------
// Public Methods
//------------------------------------------------------------------------------
	/**
	 * Parse the given tag library definition URL.
	 */
	public void parse(URL tagLibUrl) throws ConfigException;
	
    /**
     * Retrieve the unique identification of the tag library.
     */
    public String getTagLibUniqueId();
    
    /**
     * The preferred prefix for this tag library.  Null should be returned if no
     * such prefix exists.
     */
    public String getDefaultPrefix();
    
    /**
     * The user-visible display name of the tag library.
     */
    public String getTagLibDisplayName();
    
    /**
     * Optional user-visible description of the tag library.
     */
    public String getTagLibDescription();
    
    /**
     * Retrieve a collection of <code>TagDefinition</code> objects.
     *
     * @return the collection of tag definitions.
     */
    public Collection getTagDefinitions();

    /**
     * The implicit attribute which assigns implicit ids to attributes if no explicit
     * ids given.
     */
    public String getImplicitAttrName();
}
