/*
 * Keeps named values in one untyped map, with typed setters and getters that wrap and unwrap ints
 * and booleans. A missing name reads as -1, false or "", depending on the getter. Each getter
 * casts the stored value, so reading a name with the wrong type's getter throws
 * ClassCastException. The default getters follow the same rules over getDefaultProperty, which
 * returns null for every name.
 */
package com.m7.wide.eclipse.project.facet;

import java.util.HashMap;

public class PropertiesConfig
{
	HashMap	mMap	= new HashMap();

	public PropertiesConfig()
	{
	}

	public void setProperty(
		String propertyName, 
		Object propertyValue)
	{
		mMap.put(propertyName, propertyValue);
	}

	public void setIntProperty(
		String propertyName, 
		int value)
	{
		setProperty(propertyName, new Integer(value));
	}

	public void setBooleanProperty(
		String propertyName, 
		boolean value)
	{
		setProperty(propertyName, value ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Null and empty strings are both stored as null, so getStringProperty returns "" for either.
	 */
	public void setStringProperty(
		String propertyName, 
		String value)
	{
		setProperty(propertyName, value == null
			|| value.length() == 0 ? null : value);
	}

	public Object getProperty(
		String propertyName)
	{
		if (mMap.containsKey(propertyName) )
		{
			return mMap.get(propertyName);
		}
		return null;
	}

	public int getIntProperty(
		String propertyName)
	{
		Object prop = getProperty(propertyName);
		if (prop == null)
		{
			return -1;
		}
		return ((Integer) prop).intValue();
	}

	public boolean getBooleanProperty(
		String propertyName)
	{
		Object prop = getProperty(propertyName);
		if (prop == null)
		{
			return false;
		}
		return ((Boolean) prop).booleanValue();
	}

	public String getStringProperty(
		String propertyName)
	{
		Object prop = getProperty(propertyName);
		if (prop == null)
		{
			return "";
		}
		return (String) prop;
	}

	
	/**
	 * Returns null for any name, so the three default getters below yield -1, false and "".
	 */
	public Object getDefaultProperty(
		String propertyName)
	{
		return null;
	}
	
	public int getIntDefaultProperty(
		String propertyName)
	{
		Object prop = getDefaultProperty(propertyName);
		if (prop == null)
		{
			return -1;
		}
		return ((Integer) prop).intValue();
	}

	public boolean getBooleanDefaultProperty(
		String propertyName)
	{
		Object prop = getDefaultProperty(propertyName);
		if (prop == null)
		{
			return false;
		}
		return ((Boolean) prop).booleanValue();
	}

	public String getStringDefaultProperty(
		String propertyName)
	{
		Object prop = getDefaultProperty(propertyName);
		if (prop == null)
		{
			return "";
		}
		return (String) prop;
	}
}
