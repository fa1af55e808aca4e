/*
 * Looks up a message for a key on a message class by reflection: first through a public static
 * getString(String) method, then through a public static field named by the key with dots turned
 * to underscores, e.g. "a.b" reads field a_b. If getString exists, its result is returned as it
 * is, even null. Lookup failures fall through silently, and the result is null when neither path
 * yields a value.
 */
package com.m7.wide.eclipse;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EclipseMessages
{
	private EclipseMessages() {}

	public static String getMessage( Class clazz, String key )
	{
		try
		{
			//look for getString method
			Method method = clazz.getMethod( "getString", new Class[] { String.class } );
			if( method != null )
				return (String)method.invoke( null, new Object[] { key } );
		}
		catch( NoSuchMethodException e )
		{
		}
		catch( IllegalAccessException e )
		{
		}
		catch( InvocationTargetException e )
		{
		}

		try
		{
			key = key.replace( '.', '_');
			Field field = clazz.getField( key );
			if( field == null )
				return null;

			// For a static field the object argument is ignored, so passing the class works.
			Object result = field.get( clazz );
			if( result == null )
				return null;
			return result.toString();
		}
		catch( SecurityException e )
		{
		}
		catch( IllegalArgumentException e )
		{
		}
		catch( NoSuchFieldException e )
		{
		}
		catch( IllegalAccessException e )
		{
		}

		return null;
	}
}
