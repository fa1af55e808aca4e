// Stand-in for the maker's message loader (com.bea.workshop.common): formats the messages of a class from the properties file of its name.
package com.bea.workshop.common.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceLoader
{
	private final Class mClass;

	/** The messages are read from the resource bundle named after the class (Name.properties beside it). */
	public ResourceLoader(Class c)
	{
		mClass = c;
	}

	/** The message of the key with the arguments put in; the key itself when the bundle lacks it. */
	public String resource(String key, Object[] args)
	{
		String pattern;
		try
		{
			pattern = ResourceBundle.getBundle(mClass.getName(), java.util.Locale.getDefault(), mClass.getClassLoader()).getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
		return MessageFormat.format(pattern, args);
	}
}
