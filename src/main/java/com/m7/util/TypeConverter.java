/*
 * Converts loosely typed values such as strings, numbers and dates into a requested boxed, string
 * or date type, with most getters returning null rather than throwing when a value has no
 * conversion. Numeric getters narrow any Number through its own xxxValue method and parse strings
 * through parseNumber. The date getters share parseDate, which tries a fixed sequence of static
 * formatters. convert dispatches on a type name to those getters, and getObjectClassName maps the
 * same primitive names to wrapper names. The formatters and the number format are static instances
 * built once for the default locale and shared by all callers.
 */
package com.m7.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts values between types.
 */

public class TypeConverter
{
	public static String getString(Object value)
	{
		if (value == null)
		{
			return null;
		}

		if (value instanceof String)
		{
			return (String) value;
		}

		if (value instanceof Date)
		{
			// Dates go through formatDate with the medium date-only style, so the time of day is
			// dropped from the text.
			return formatDate(value, FORMAT_MEDIUM_DATE);
		}

		return value.toString();
	}

	public static Integer getInteger(Object value)
	{
		if (value instanceof Integer)
		{
			return (Integer) value;
		}
		else if (value instanceof Number)
		{
			// intValue truncates fractions and keeps only the low 32 bits, so a Double 3.9 gives 3
			// and a Long 4294967297 gives 1.
			return new Integer(((Number) value).intValue());
		}
		else if (value instanceof String)
		{
			// parseNumber reads a leading number and ignores the rest, so "12abc" gives 12; text
			// that yields no number falls through to null.
			Number nvalue = parseNumber((String) value);
			if (nvalue != null)
			{
				return new Integer(nvalue.intValue());
			}
		}
		return null;
	}

	public static Long getLong(Object value)
	{
		if (value instanceof Long)
		{
			return (Long) value;
		}
		else if (value instanceof Number)
		{
			return new Long(((Number) value).longValue());
		}
		else if (value instanceof String)
		{
			Number nvalue = parseNumber((String) value);
			if (nvalue != null)
			{
				return new Long(nvalue.longValue());
			}
		}
		return null;
	}

	public static Short getShort(Object value)
	{
		if (value instanceof Short)
		{
			return (Short) value;
		}
		else if (value instanceof Number)
		{
			// shortValue wraps into the 16-bit range, so 40000 becomes -25536.
			return new Short(((Number) value).shortValue());
		}
		else if (value instanceof String)
		{
			Number nvalue = parseNumber((String) value);
			if (nvalue != null)
			{
				return new Short(nvalue.shortValue());
			}
		}
		return null;
	}

	public static Byte getByte(Object value)
	{
		if (value instanceof Byte)
		{
			return (Byte) value;
		}
		else if (value instanceof Number)
		{
			// byteValue wraps into the 8-bit range, so 200 becomes -56.
			return new Byte(((Number) value).byteValue());
		}
		else if (value instanceof String)
		{
			Number nvalue = parseNumber((String) value);
			if (nvalue != null)
			{
				return new Byte(nvalue.byteValue());
			}
		}
		return null;
	}

	public static Float getFloat(Object value)
	{
		if (value instanceof Float)
		{
			return (Float) value;
		}
		else if (value instanceof Number)
		{
			return new Float(((Number) value).floatValue());
		}
		else if (value instanceof String)
		{
			Number nvalue = parseNumber((String) value);
			if (nvalue != null)
			{
				return new Float(nvalue.floatValue());
			}
		}
		return null;
	}

	public static Double getDouble(Object value)
	{
		if (value instanceof Double)
		{
			return (Double) value;
		}
		else if (value instanceof Number)
		{
			return new Double(((Number) value).doubleValue());
		}
		else if (value instanceof String)
		{
			Number nvalue = parseNumber((String) value);
			if (nvalue != null)
			{
				return new Double(nvalue.doubleValue());
			}
		}
		return null;
	}

	public static BigDecimal getBigDecimal(Object value)
	{
		if (value instanceof BigDecimal)
		{
			return (BigDecimal) value;
		}
		else if (value instanceof Number)
		{
			// new BigDecimal(double) keeps the exact binary value, so a Double 0.1 yields
			// 0.1000000000000000055511151231257827021181583404541015625 rather than 0.1, and a
			// Long above 2^53 can lose digits through doubleValue.
			return new BigDecimal(((Number) value).doubleValue());
		}
		else if (value instanceof String)
		{

			BigDecimal nvalue = null;
			try
			{
				// Unlike the other numeric getters, this parses the whole string strictly in
				// BigDecimal syntax, so "12abc" or grouped text like "1,000" throws and the catch
				// turns it into null.
				nvalue = new BigDecimal((String) value);
				return nvalue;
			}
			catch (Throwable t)
			{
				// no action needed
			}
		}
		return null;
	}

	public static Boolean getBoolean(Object value)
	{
		boolean val;
		if (value == null)
		{
			// Null maps to false here, while every other getter returns null for null input.
			val = false;
		}
		else if (value instanceof Boolean)
		{
			return (Boolean) value;
		}
		else if (value instanceof String)
		{
			String s = (String) value;
			// Only the words true and false in any letter case are accepted; "yes", "1" or a
			// Number give null.
			if (s.equalsIgnoreCase("true"))
			{
				val = true;
			}
			else if (s.equalsIgnoreCase("false"))
			{
				val = false;
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
		return new Boolean(val);
	}

	public static Character getCharacter(Object value)
	{
		if (value == null)
		{
			return null;
		}

		if (value instanceof Character)
		{
			return (Character) value;
		}

		if (value instanceof String)
		{
			String s = (String) value;
			// Only one-character strings convert; "" and "ab" give null.
			if (s.length() == 1)
			{
				return new Character(s.charAt(0));
			}
		}

		return null;
	}

	public static Date getDate(Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof Date)
		{
			return (Date) value;
		}
		if (value instanceof String)
		{
			// Strings are parsed by parseDate; other types, such as a Long holding milliseconds,
			// give null.
			return parseDate((String) value);
		}
		return null;
	}

	public static Timestamp getTimestamp(Object value)
	{
		if (value == null)
		{
			return null;
		}
		else if (value instanceof java.sql.Date)
		{
			return new Timestamp(((java.sql.Date) value).getTime());
		}
		else if (value instanceof Timestamp)
		{
			return (Timestamp) value;
		}
		else if (value instanceof Date)
		{
			// Reached only after the java.sql.Date and Timestamp checks, since both are Date
			// subclasses; without that order a Timestamp would be rebuilt from its millisecond
			// time instead of returned as is.
			return new Timestamp(((Date) value).getTime());
		}
		else if (value instanceof String)
		{
			return parseTimestamp((String) value);
		}
		return null;
	}

	public static java.sql.Date getSqlDate(Object value)
	{
		if (value == null)
		{
			return null;
		}

		// A java.sql.Date is returned as is, without a copy.
		if (value instanceof java.sql.Date)
		{
			return (java.sql.Date) value;
		}

		// getDate accepts Date subclasses and strings the date formats parse; a Timestamp arrives
		// here as a Date and becomes a java.sql.Date with the same millisecond time.
		Date d = getDate(value);
		if (d != null)
		{
			return new java.sql.Date(d.getTime());
		}

		// Reached only for strings parseDate rejected, where parseTimestamp can still accept JDBC
		// timestamp escape text through Timestamp.valueOf.
		Timestamp ts = getTimestamp(value);
		if (ts != null)
		{
			return new java.sql.Date(ts.getTime());
		}

		return null;
	}

	/**
	 * className must not be null. Names without a dot are taken as primitive keywords: a null
	 * value yields that primitive's zero default, so convert(null, "int") gives 0, while a
	 * non-null value that can't convert still gives null, as with convert("abc", "int").
	 */
	public static Object convert(Object value, String className)
	{
		if (className.indexOf('.') < 0)
		{
			if (className.equals("int"))
			{
				return value != null ? getInteger(value) : new Integer(0);
			}
			else if (className.equals("boolean"))
			{
				return value != null ? getBoolean(value) : new Boolean(false);
			}
			else if (className.equals("float"))
			{
				return value != null ? getFloat(value) : new Float(0);
			}
			else if (className.equals("double"))
			{
				return value != null ? getDouble(value) : new Double(0);
			}
			else if (className.equals("char"))
			{
				return value != null ? getCharacter(value) : new Character('\0');
			}
			else if (className.equals("long"))
			{
				return value != null ? getLong(value) : new Long(0);
			}
			else if (className.equals("short"))
			{
				return value != null ? getShort(value) : new Short((short) 0);
			}
			else if (className.equals("byte"))
			{
				return value != null ? getByte(value) : new Byte((byte) 0);
			}
		}
		else if (className.startsWith("java.lang."))
		{
			// Wrapper names pass a null value through as null, unlike the primitive names above.
			if (className.equals("java.lang.Integer"))
			{
				return getInteger(value);
			}
			else if (className.equals("java.lang.String"))
			{
				return getString(value);
			}
			else if (className.equals("java.lang.Boolean"))
			{
				return getBoolean(value);
			}
			else if (className.equals("java.lang.Float"))
			{
				return getFloat(value);
			}
			else if (className.equals("java.lang.Double"))
			{
				return getDouble(value);
			}
			else if (className.equals("java.lang.Character"))
			{
				return getCharacter(value);
			}
			else if (className.equals("java.lang.Long"))
			{
				return getLong(value);
			}
			else if (className.equals("java.lang.Short"))
			{
				return getShort(value);
			}
			else if (className.equals("java.lang.Byte"))
			{
				return getByte(value);
			}
			else if (className.equals("java.lang.Object"))
			{
				return value;
			}
		}
		else if (className.equals(__DateClassName))
		{
			return getDate(value);
		}
		// Unrecognised names, including java.sql.Date, java.lang.Number or an array name, return
		// the value unchanged without conversion.
		return value;
	}

	/**
	 * Maps the eight primitive keywords to wrapper names, e.g. "int" to "java.lang.Integer"; any
	 * other name, including "int[]" or "String", is returned unchanged.
	 */
	public static String getObjectClassName(String typeName)
	{
		if (typeName.indexOf('.') < 0)
		{
			if (typeName.equals("int"))
			{
				return "java.lang.Integer";
			}
			else if (typeName.equals("boolean"))
			{
				return "java.lang.Boolean";
			}
			else if (typeName.equals("float"))
			{
				return "java.lang.Float";
			}
			else if (typeName.equals("double"))
			{
				return "java.lang.Double";
			}
			else if (typeName.equals("char"))
			{
				return "java.lang.Character";
			}
			else if (typeName.equals("long"))
			{
				return "java.lang.Long";
			}
			else if (typeName.equals("short"))
			{
				return "java.lang.Short";
			}
			else if (typeName.equals("byte"))
			{
				return "java.lang.Byte";
			}
		}
		return typeName;
	}

	public static Number parseNumber(String str)
	{
		try
		{
			// NUMBER_FORMAT uses the default locale's separators: with an English locale "1,234.5"
			// parses as 1234.5, and text with no leading number throws and gives null.
			Number number = NUMBER_FORMAT.parse(str);
			return number;
		}
		catch (ParseException ex)
		{
			return null;
		}
	}

	public static String formatDate(Object value, String format)
	{
		Date date = getDate(value);
		if (date == null)
		{
			return "";
		}

		// A null or unrecognised format name falls back to the short date style; index 0 is never
		// selected here.
		int formatIndex = SHORT_DATE_INDEX;

		if (format != null)
		{
			if (format.equals(FORMAT_SHORT_DATE))
			{
				formatIndex = SHORT_DATE_INDEX;
			}
			else if (format.equals(FORMAT_MEDIUM_DATE))
			{
				formatIndex = MEDIUM_DATE_INDEX;
			}
			else if (format.equals(FORMAT_LONG_DATE))
			{
				formatIndex = LONG_DATE_INDEX;
			}
			else if (format.equals(FORMAT_SHORT_DATETIME))
			{
				formatIndex = SHORT_DATETIME_INDEX;
			}
			else if (format.equals(FORMAT_MEDIUM_DATETIME))
			{
				formatIndex = MEDIUM_DATETIME_INDEX;
			}
			else if (format.equals(FORMAT_LONG_DATETIME))
			{
				formatIndex = LONG_DATETIME_INDEX;
			}
		}

		DateFormat formatter = DATE_FORMATTERS[formatIndex];

		return formatter.format(date);
	}

	public static Date parseDate(String str)
	{
		// Null and the empty string return null before any formatter is tried.
		if (str == null || str.length() == 0)
		{
			return null;
		}

		// date-time formats are tried before date-only formats
		for (int i = 0; i < DATE_FORMATTERS.length; i++)
		{
			try
			{
				DateFormat formatter = DATE_FORMATTERS[i];
				// DateFormat.parse may accept a matching prefix and ignore trailing text, so the
				// first formatter that matches the start of the string wins.
				return formatter.parse(str);
			}
			catch (ParseException ex)
			{
				// try more
			}
		}

		// finally, try unformatted forms
		try
		{
			// SIMPLE_DATE_FORMAT matches the text that Date.toString produces.
			return SIMPLE_DATE_FORMAT.parse(str);
		}
		catch (Exception e)
		{
		}

		try
		{
			// java.sql.Date.valueOf accepts only the JDBC escape form yyyy-[m]m-[d]d and throws
			// IllegalArgumentException otherwise, which is caught here.
			return java.sql.Date.valueOf(str);
		}
		catch (Exception e)
		{
		}

		return null;
	}

	public static Timestamp parseTimestamp(String str)
	{
		// Formatted dates and Date.toString text are tried first; only when parseDate fails is the
		// JDBC timestamp escape form yyyy-mm-dd hh:mm:ss[.fffffffff] tried.
		Date date = parseDate(str);
		if (date != null)
		{
			return new Timestamp(date.getTime());
		}

		try
		{
			return Timestamp.valueOf(str);
		}
		catch (Exception e)
		{
		}

		return null;
	}

	public static final String FORMAT_SHORT_DATE = "short_date";
	public static final String FORMAT_MEDIUM_DATE = "medium_date";
	public static final String FORMAT_LONG_DATE = "long_date";

	public static final String FORMAT_SHORT_DATETIME = "short_datetime";
	public static final String FORMAT_MEDIUM_DATETIME = "medium_datetime";
	public static final String FORMAT_LONG_DATETIME = "long_datetime";

	/**
	 * Order matters twice: the index constants below name positions in this array, and parseDate
	 * walks it from index 0, so reordering changes both the styles formatDate picks and which
	 * format wins when parsing. Entry 0 uses the default date and time styles.
	 */
	private static DateFormat[] DATE_FORMATTERS =
	{ DateFormat.getDateTimeInstance(), DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT),
			DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT),
			DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT), DateFormat.getDateInstance(DateFormat.SHORT),
			DateFormat.getDateInstance(DateFormat.MEDIUM), DateFormat.getDateInstance(DateFormat.LONG) };

	/**
	 * These must match positions in DATE_FORMATTERS; index 0 has no constant.
	 */
	private static final int SHORT_DATETIME_INDEX = 1;
	private static final int MEDIUM_DATETIME_INDEX = 2;
	private static final int LONG_DATETIME_INDEX = 3;

	private static final int SHORT_DATE_INDEX = 4;
	private static final int MEDIUM_DATE_INDEX = 5;
	private static final int LONG_DATE_INDEX = 6;

	/**
	 * These aliases refer to the same shared instances held in DATE_FORMATTERS.
	 */
	protected static DateFormat DATE_SHORT_FORMAT = DATE_FORMATTERS[SHORT_DATE_INDEX];
	protected static DateFormat DATE_LONG_FORMAT = DATE_FORMATTERS[LONG_DATE_INDEX];

	protected static DateFormat DATE_TIME_FORMAT = DATE_FORMATTERS[0];

	/**
	 * Fixed to Locale.US so weekday and month names parse the same whatever the default locale.
	 */
	protected static DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

	private static NumberFormat CURRENCY_FORMAT = NumberFormat.getCurrencyInstance();
	private static NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();

	/**
	 * Compared exactly in convert, so only java.util.Date itself routes to getDate.
	 */
	private final static String __DateClassName = "java.util.Date";
}
