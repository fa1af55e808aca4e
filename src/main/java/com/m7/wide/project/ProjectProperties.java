/*
 * Reads and writes named string settings stored as property child elements of a project DOM
 * element. get and the typed getters find the first matching child by its name attribute. set
 * compares against the current value, so callers learn whether anything changed, and setProperty
 * creates, updates or removes the element. Two static helpers fill a project element from the data
 * folder's defaults file or from a legacy project file, both through setProperty. Nothing here
 * writes to disk.
 */
package com.m7.wide.project;

import com.m7.util.ObjectUtil;
import com.m7.util.XmlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The settings of a web project, kept in its project file as
 * <code>&lt;property name="..." value="..."/&gt;</code> children of the project element. The setters
 * only change the element; the caller saves the file when they report a change.
 */
public class ProjectProperties
{
	private static final String PROPERTY_TAG = "property";
	private static final String NAME_ATTR = "name";
	private static final String VALUE_ATTR = "value";
	/**
	 * Data file whose entries a new project starts with.
	 */
	private static final String DEFAULT_PROPS_FILE = "default-project-props.properties";

	/**
	 * The live DOM element: every read and write goes straight to it, so there is no cached copy
	 * to keep in step.
	 */
	private final Element mProjectElem;

	public ProjectProperties(Element projectElem)
	{
		mProjectElem = projectElem;
	}

	/**
	 * Returns null for a property that is not set.
	 */
	public String get(String name)
	{
		Element elem = findProperty(mProjectElem, name);
		return elem == null ? null : elem.getAttribute(VALUE_ATTR);
	}

	/**
	 * A null value removes the property. Returns true when the stored value changed.
	 */
	public boolean set(String name, String value)
	{
		// Setting "a" over "a" returns false without touching the DOM, and set(name, null) on an
		// unset property also returns false.
		if (ObjectUtil.equalObjects(get(name), value))
		{
			return false;
		}
		setProperty(mProjectElem, name, value);
		return true;
	}

	/**
	 * Only "true" is true; an unset property gives defaultVal.
	 */
	public boolean getBoolean(String name, boolean defaultVal)
	{
		String value = get(name);
		// The test is case-sensitive, so "TRUE" or "yes" read as false, not as defaultVal.
		return value == null ? defaultVal : value.equals("true");
	}

	public boolean setBoolean(String name, boolean value)
	{
		return set(name, String.valueOf(value));
	}

	/**
	 * An unset or unreadable value gives defaultVal.
	 */
	public int getInt(String name, int defaultVal)
	{
		String value = get(name);
		if (value == null)
		{
			return defaultVal;
		}
		try
		{
			// Spaces are trimmed, so " 42 " gives 42, while "4.2" or "" falls back to defaultVal.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultVal;
		}
	}

	public boolean setInt(String name, int value)
	{
		return set(name, Integer.toString(value));
	}

	/**
	 * Writes the entries of the data folder's default-project-props.properties into the project
	 * element, so a new project starts with the product's settings. Without the file nothing is
	 * written and readers use their own defaults.
	 */
	public static void initDefaultProperties(Element projectElem)
	{
		// Util.load gives an empty Properties when the file is missing, so the loop then does
		// nothing.
		Properties props = Util.load(new File(WideEnv.getEnv().getDataFolder(), DEFAULT_PROPS_FILE));
		for (Iterator iter = props.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			// Entries come out in the hash order of Properties, so the new property elements are
			// not in the order of the file.
			setProperty(projectElem, (String)entry.getKey(), (String)entry.getValue());
		}
	}

	/**
	 * Copies the properties of a legacy .m7project file, whose root element holds them in the same
	 * form, into the project element. Returns false when the file cannot be read or holds none.
	 */
	public static boolean cloneProperties(File legacyProjectFile, Element projectElem)
	{
		Element legacyRoot;
		try
		{
			legacyRoot = XmlUtil.parse(legacyProjectFile.toURI().toURL());
		}
		catch (Exception e)
		{
			LogMgr.getUnhandledExceptionLogger().error("cannot read " + legacyProjectFile, e);
			return false;
		}
		if (legacyRoot == null)
		{
			return false;
		}
		// Only direct children of the legacy root are copied; nested property elements are
		// ignored.
		List props = XmlUtil.getElementsByTagNameShallow(legacyRoot, PROPERTY_TAG);
		for (int i = 0; i < props.size(); i++)
		{
			Element prop = (Element)props.get(i);
			// A property already present under the same name is overwritten, so the legacy file's
			// value wins.
			setProperty(projectElem, prop.getAttribute(NAME_ATTR), prop.getAttribute(VALUE_ATTR));
		}
		// Returns true when the legacy root had at least one property element, even if every value
		// equalled one already there.
		return !props.isEmpty();
	}

	private static Element findProperty(Element projectElem, String name)
	{
		// Linear scan of direct children that returns only the first element with a matching name,
		// so get and set ignore later duplicates.
		for (Node child = projectElem.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(PROPERTY_TAG)
				&& name.equals(((Element)child).getAttribute(NAME_ATTR)))
			{
				return (Element)child;
			}
		}
		return null;
	}

	private static void setProperty(Element projectElem, String name, String value)
	{
		Element elem = findProperty(projectElem, name);
		if (value == null)
		{
			if (elem != null)
			{
				// Only the first matching element is removed; a duplicate would then become
				// visible to get.
				projectElem.removeChild(elem);
			}
			return;
		}
		if (elem == null)
		{
			// New elements go at the end of the project element; the name attribute is set only
			// when the element is created.
			elem = projectElem.getOwnerDocument().createElement(PROPERTY_TAG);
			elem.setAttribute(NAME_ATTR, name);
			projectElem.appendChild(elem);
		}
		elem.setAttribute(VALUE_ATTR, value);
	}
}
