package com.m7.wide.mldoc.parser;

import com.m7.util.FileUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Extract entities that will be used for MlDoc. In particular, it will go thru entities.txt and return
 * ENTITY char for specified string.
 */
public class MlEntities
{
	/**
	 * Filled lazily by loadEntities on the first named lookup. entityNames maps a bare name (no
	 * '&' or ';') to its code, and entityChars is the reverse.
	 */
	private static Map entityNames = null;
	private static Map entityChars = null;

	private static final String ENTITY_URI = "entities.txt";
	public static final String NBSP = "&nbsp;";

	/**
	 * Loads the name/code pairs of entities.txt from the data folder into the lookup maps.
	 */
	private static void loadEntities()
	{
		entityNames = new HashMap();
		entityChars = new HashMap();

		try
		{
			File entitiesFile = new File(WideEnv.getEnv().getDataFolder(), ENTITY_URI);
			assert entitiesFile.exists();
			String text = FileUtil.readTextFile(entitiesFile);

			// The file is whitespace-separated name/decimal-code pairs. A trailing name without a
			// code is ignored, and a later duplicate overwrites the earlier entry.
			StringTokenizer stTokens = new StringTokenizer(text);

			while (stTokens.hasMoreTokens())
			{
				String entityName = stTokens.nextToken();
				if (!stTokens.hasMoreTokens()) break;
				String entityCodeStr = stTokens.nextToken();

				Integer entityChar = Integer.valueOf(entityCodeStr);
				entityNames.put(entityName, entityChar);
				entityChars.put(entityChar, entityName);
			}
		}
		catch (IOException ex)
		{
			// On a read failure the maps stay empty but non-null, so the file is not re-read and
			// lookups return 0 or null.
			LogMgr.getUnhandledExceptionLogger().error("MlEntities.loadEntities", ex);
		}
	}

	/**
	 * Get entity char of the given entity string.
	 *
	 * @param entityStr the string that represents an entity
	 *
	 * @return the result ENTITY char, 0 if none found
	 */
	public static char getEntityChar(String entityStr)
	{
		// The four markup entities are resolved without loading the file.
		if (entityStr.equals("&quot;"))
			return (0x22);
		if (entityStr.equals("&amp;"))
			return (0x26);
		if (entityStr.equals("&lt;"))
			return (0x3C);
		if (entityStr.equals("&gt;"))
			return (0x3E);
		if (entityStr.length() == 0 || entityStr.charAt(0) != '&')
			return 0;
		String entity = entityStr.substring(1);
		if (entity.length() == 0)
			return 0;
		// The trailing ';' is optional, so "&copy" and "&copy;" look up the same name.
		if (entity.endsWith(";"))
			entity = entity.substring(0, entity.length() - 1);
		if (entity.length() == 0)
			return 0;
		if (entity.charAt(0) != '#' && !ScannerUtils.isAsciiAlpha(entity.charAt(0)))
			return 0;
		// Numeric references: "&#65;" gives 65 and "&#x41;" gives 0x41, both 'A'. "&#" with no
		// digits falls through to the name lookup.
		if (entity.charAt(0) == '#')
		{
			entity = entity.substring(1);
			if (entity.length() > 0)
			{
				boolean isHexa = entity.charAt(0) == 'x' || entity.charAt(0) == 'X';
				if (isHexa)
					entity = entity.substring(1);
				int c = 0;
				try
				{
					c = Integer.parseInt(entity, isHexa ? 16 : 10);
				}
				catch (NumberFormatException x)
				{
					return 0;
				}
				// The cast keeps only the low 16 bits of the parsed value.
				return (char) c;
			}
		}
		if (entityNames == null)
		{
			loadEntities();
		}
		Integer entityChar = (Integer) entityNames.get(entity);
		if (entityChar != null)
			return (char) entityChar.intValue();
		return 0;
	}

	/**
	 * Gets entity string of the given entity char
	 *
	 * @param c entity char
	 *
	 * @return the entity string e.g &nbsp; or &lt;
	 */
	public static String getEntityStr(char c)
	{
		if (c == 0x22)
			return "&quot;";
		if (c == 0x26)
			return "&amp;";
		if (c == 0x3C)
			return "&lt;";
		if (c == 0x3E)
			return "&gt;";
		// Below 0xA0 only the four characters above have names; all others return null.
		if (c < 0xA0)
			return null;

		if (entityChars == null)
		{
			loadEntities();
		}
		String name = (String) entityChars.get(new Integer(c));
		if (name != null)
			return "&" + name + ";";
		return null;
	}

	/**
	 * Get map of EntityString->Integer.
	 * @return entityNames
	 */
	public static Map getEntityNames()
	{
		if (entityNames == null)
			loadEntities();
		return entityNames;
	}

	/**
	 Converts entities to their corresponding char values.
	 @param text  String to convert entities of
	 @return  String containing entities replaced by their char values (if known)
	 */
	public static String decode(String text)
	{
		// An '&' with no later ';' ends decoding and the rest is copied verbatim. Unknown entities
		// are kept as written: "a&lt;b&foo;" becomes "a<b&foo;".
		int ampIndex = text.indexOf('&');
		if (ampIndex < 0)
			return text;
		int len = text.length();
		StringBuffer str = new StringBuffer(len);
		int lastOffset = 0;
		while (ampIndex >= 0)
		{
			int semiColonIndex = text.indexOf(';', ampIndex + 1);
			if (semiColonIndex < 0)
				break;
			str.append(text.substring(lastOffset, ampIndex));
			// The candidate runs from '&' to the next ';', so in "&x &lt;" the whole string is one
			// candidate, matches nothing, and is copied unchanged.
			String entityStr = text.substring(ampIndex, semiColonIndex + 1);
			char c = MlEntities.getEntityChar(entityStr);
			if (c != 0)
				str.append(c);
			else
				str.append(entityStr);
			lastOffset = semiColonIndex + 1;
			ampIndex = text.indexOf('&', lastOffset);
		}
		str.append(text.substring(lastOffset));
		return str.toString();
	}

	/**
	 Converts from a string containing &,<,>,",' to one containing entities &amp; &lt; &gt; &quot; &#39;.
	 @param str  String to convert, cannot be null
	 @return  String with entity values instead of &,<,>,",'
	 */
	public static String encode(String str)
	{
		int len = str.length();
		StringBuffer buffer = new StringBuffer(len);
		char c;

		for (int i = 0; i < len; i++)
		{
			c = str.charAt(i);
			switch (c)
			{
				case '<' :
					buffer.append("&lt;");
					break;
				case '>' :
					buffer.append("&gt;");
					break;
				case '&' :
					buffer.append("&amp;");
					break;
				case '"' :
					buffer.append("&quot;");
					break;
				case '\'' :
					// The single quote is written as a numeric reference.
					buffer.append("&#39;");
					break;
				default :
					buffer.append(c);
					break;
			}
		}

		return buffer.toString();
	}
	
	/**
	 * Returns true if the string needs to make data conversions to encode it
	 *
	 * @param str the string to check for conversions
	 */
	public static boolean needsEncoding(String str)
	{
		// Checks exactly the characters encode replaces, so a false result means encode would
		// return the same text.
		int len = str.length();		
		for (int i = 0; i < len; i++)
		{
			char c = str.charAt(i);						
			switch (c)
			{
				case '<' :
				case '>' :
				case '&' :
				case '"' :
				case '\'':
					return true;			
			}
		}
		return false;		
	}
}
