package com.m7.wide.jstudio.css;

import com.m7.util.CollectionUtil;
import com.m7.util.StringUtil;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.PropSheetView;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.css.CssException;
import com.m7.wide.mldoc.css.CssParseUtil;
import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.CssPropertyValue;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.tagedit.TagEditInfo;
import com.m7.wide.tagedit.TagEditUtil;
import com.m7.wide.tagedit.TagEditor;
import com.m7.wide.webapp.WebApp;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * CssPropertyPanel is responsible for displaying a panel containing the style
 * properties for a particular style declaration. It contains a tab for each
 * of the css property groups (quick edit, text and font, background, boxes)
 * and a property sheet tab.
 *
 */

public class CssPropertyPanel extends JPanel {
	private TagElem mCssElem;

	// components
	private JTabbedPane mTabbedPane;

	private int mPropSheetTabIndex;
	private List mTabLabels = new ArrayList();
	private List mTabNames = new ArrayList();

	/**
	 * Creates a new CssPropertyPanel object
	 */

	public CssPropertyPanel(String styleText, WebApp webapp, URL baseUrl) {
		super(new BorderLayout());

		CssStyle cssStyle = null;
		// A null style is treated as an empty declaration.
		styleText = ((styleText == null) ? "" : styleText);
		// If parsing fails the constructor returns early: mCssElem stays null, no tabs are added
		// and getStyleDeclaration returns "".
		try {
			cssStyle = new CssStyle();
			cssStyle.setForEditing();
			cssStyle.setDeclaration(CssParseUtil.parseStyleDeclaration(styleText), baseUrl);
		} catch (CssException e) {
			// invalid declaration: leave the panel empty
			return;
		}

		// create a document with a <css> element for use in
		// the property sheet
		Document document = DocumentFactory.createDocument("text/css", webapp);
		document.setDocumentUrl(baseUrl);
		document.setText("");
		mCssElem = document.createTagElement(null, "css");

		// take the style information from cssStyle and put it
		// into the attributes on the <css> element so
		// that it appears appropriately in the Property Sheet.
		// Only set attributes if values are not null
		//
		boolean showQuickEdit = false;
		for (Iterator iter = cssStyle.getAllProperties(); iter.hasNext();) {
			CssProperty property = (CssProperty) iter.next();
			CssPropertyValue value = cssStyle.getPropertyValue(property);
			String propStr = fromSource(value.getSpecifiedString(), property.getName());
			// Only properties with a specified value become attributes, and only those enable the
			// quick edit tab.
			if (propStr != null) {
				mCssElem.setAttributeValue(property.getName(), new AttributeValue(propStr));
				showQuickEdit = true;
			}
		}
		
		PropSheetView propSheet = new PropSheetView(document);
		propSheet.showElem(mCssElem);
		
		mTabbedPane = new JTabbedPane();

		// show the quick edit tab, only if properties are specified
		if (showQuickEdit) {
			mTabLabels.add("quick.edit");
			mTabNames.add(new String[]{"quick-edit"});
		}
		
		mTabLabels.add("css.text.font");
		mTabNames.add(new String[] { "text-font" });

		mTabLabels.add("css.background");
		mTabNames.add(new String[] { "background" });

		mTabLabels.add("css.boxes");
		mTabNames.add(new String[] { "dimension", "border", "margin-padding" });

		// The property sheet tab is added after the custom tabs, so its index is their count: 4
		// with quick edit, 3 without.
		mPropSheetTabIndex = mTabNames.size();

		// mTabLabels and mTabNames are parallel lists whose index matches the tab index.
		int n = mTabLabels.size();
		for (int i = 0; i < n; i++) {
			String tabName = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.cssBaseName(), (String) mTabLabels.get(i));
			mTabbedPane.addTab(tabName, getCustomPanelComponent((String[]) mTabNames.get(i)));
		}
		
		String tabName = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "propsheet.tabName");
		mTabbedPane.addTab(tabName, propSheet.getComponent());

		add(mTabbedPane, BorderLayout.CENTER);

		mTabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				tabChanged();
			}
		});
		setPreferredSize(new Dimension(340, 306));

	}

	/**
	 * Rebuilds the selected custom tab when the tab is changed; the property
	 * sheet tab is left as is.
	 */
	private void tabChanged() {
		int index = mTabbedPane.getSelectedIndex();
		if (index != mPropSheetTabIndex) {
			// A new editor is built over mCssElem on each selection, so the tab shows the
			// element's current attributes.
			mTabbedPane.setComponentAt(index, getCustomPanelComponent((String[]) mTabNames.get(index)));
		}
	}

	/**
	 * Converts a source attribute value from its written form into the form
	 * used for presentation in the panel.
	 */
	private String fromSource(String propVal, String propName) {
		if (propVal == null || propVal.length() == 0) {
			return propVal;
		}
		// remove any quotes
		propVal = StringUtil.strReplaceAll(propVal, "'", null);
		propVal = StringUtil.strReplaceAll(propVal, "\"", null);

		// CSS images need to be placed inside a url() ...so remove it
		if (isImageProp(propName) && propVal.startsWith("url(") && propVal.endsWith(")")) {
			// Strips the 4-character "url(" and the trailing ")": url(a.gif) becomes a.gif.
			propVal = propVal.substring(4, propVal.length() - 1);
		}

		return propVal;
	}

	/**
	 * Returns true if the propertyName represents an image.
	 */
	private boolean isImageProp(String propertyName) {
		if (!propertyName.equals(CssProperty.BACKGROUND_IMAGE.getName()) && !propertyName.equals(CssProperty.LIST_STYLE_IMAGE.getName()))
			return false;
		return true;
	}

	/**
	 * Converts a source attribute value from its presentation form into the
	 * form for serialization.
	 */
	private String toSource(String propVal, String propName) {
		if (propVal == null || propVal.length() == 0) {
			return propVal;
		}
		// add single quotes to the font names as needed
		if (propName.equals(CssProperty.FONT_FAMILY.getName())) {
			StringBuffer buffer = new StringBuffer();
			List names = StringUtil.strToList(propVal, ',', true);
			int n = names.size();
			for (int i = 0; i < n; i++) {
				String name = (String) names.get(i);
				// A font name containing a space after its first character is single-quoted: Times
				// New Roman becomes 'Times New Roman'.
				if (name.indexOf(' ') > 0) {
					name = StringUtil.quote(name, '\'');
				}
				if (i != 0) {
					buffer.append(", ");
				}
				buffer.append(name);
			}
			propVal = buffer.toString();
		} else if (isImageProp(propName)) { // add url() to make sure the images are picked up...
			// Reverses fromSource: a.gif becomes url(a.gif).
			propVal = "url(" + propVal + ")";
		}
		return propVal;
	}
	
	/**
	 * Sets a readable display name on the field, derived from its name.
	 */
	private void setFieldDisplayName(TagEditInfo.Field field) {
		String name = field.getName();
		if (name.startsWith("_"))
			name = name.substring(1);
		name = StringUtil.initUpper(name);
		
		// replace 'xyz-uvw' with 'Xyz Uvw'
		int index = name.indexOf("-");
		while (index >= 0) {
			// Each '-' must be followed by a character; the following letter is upper-cased, so
			// _border-style becomes Border Style.
			name = name.substring(0, index) + " " + Character.toUpperCase(name.charAt(index+1)) + name.substring(index+2);
			index = name.indexOf("-", index + 1);
		}

		field.setDisplayName(name);
	}
	
	/**
	 * Returns a list of Fields by getting the existing attribute names from the
	 * mCssElem element and treating them as Fields
	 */
	private List getEditedFields() {
		List list = new ArrayList();
		for(Iterator iter = mCssElem.getAttributes().iterator(); iter.hasNext(); ) {
			TagAttribute ta = (TagAttribute)iter.next();
			// The border shorthand is replaced by three "_" pseudo-fields that CssTagEditor splits
			// and recombines.
			if ("border".equals(ta.getName())) {
				TagEditInfo.Field field = new TagEditInfo.Field("_border-style", true);
				setFieldDisplayName(field);
				list.add(field);
				field = new TagEditInfo.Field("_border-color", true);
				setFieldDisplayName(field);
				list.add(field);
				field = new TagEditInfo.Field("_border-width", true);
				setFieldDisplayName(field);
				list.add(field);
			} else {
				TagEditInfo.Field field = new TagEditInfo.Field(ta.getName(), false);
				setFieldDisplayName(field);
				list.add(field);
			}
		}
				
		Comparator comp = new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((TagEditInfo.Field)o1).getDisplayName().compareTo(((TagEditInfo.Field)o2).getDisplayName());
			}
		};
		
		// Fields are ordered by display name, not by attribute order.
		Collections.sort(list, comp);

		return list;
	}

	/**
	 * Returns the TagEditInfo for the Quick Edit custom panel, where
	 * the Display Tag Info is replaced by fields from the current TagElem.
	 */
	private TagEditInfo getEditedInfo() {
		
		TagEditInfo editInfo = TagEditUtil.getTagEditInfo(mCssElem.getTagDefinition());
		List groups = editInfo.getInsertDialogInfo().getFieldGroups();

		for(Iterator iter = groups.iterator(); iter.hasNext(); ) {
			TagEditInfo.FieldGroup group = (TagEditInfo.FieldGroup)iter.next();
			
			// Only the first group named quick-edit gets the edited fields.
			if ("quick-edit".equals(group.getName())) {
				group.setFields(getEditedFields());
				break;
			}
		}
		
		return editInfo;
	}

	/**
	 * Returns true if the group name is Quick Edit.
	 */
	private boolean isQuickEdit(String[] names) {
		return (names.length == 1 && names[0].equals("quick-edit"));
	}

	/**
	 * Returns the JComponent for the given groups of fields.
	 */
	private JComponent getCustomPanelComponent( String[] names )	{

		// Only the Quick Edit list is editable based on the existing
		// style declaration.
		TagEditInfo editInfo = (isQuickEdit(names) ? getEditedInfo() : TagEditUtil.getTagEditInfo(mCssElem.getTagDefinition()));

		TagEditor cssTagEditor = new CssTagEditor(mCssElem, editInfo, names);
		
		JPanel tagPanel = cssTagEditor.getInsertPanel(null);		
		tagPanel.setBorder(new EmptyBorder(5, 5, 0, 5));
		
		JPanel panel = new JPanel( new BorderLayout() );
		panel.add(new JScrollPane(tagPanel), BorderLayout.CENTER);
		
		return panel;		
	}

	/**
	 * Returns computed style declaration string - the combination of the
	 * style declarations for each of the properties set on the tag elem
	 * inside the css element.
	 */
	public String getStyleDeclaration() {

		StringBuffer buf = new StringBuffer();
		if (mCssElem != null) {
			// Names are sorted, so the output is alphabetical, e.g. "color: red; font-size: 12px".
			List names = CollectionUtil.sort(mCssElem.getAttributeNames());

			for (Iterator iter = names.iterator(); iter.hasNext();) {
				String attrname = (String) iter.next();
				AttributeValue value = mCssElem.getAttributeValue(attrname);
				if (buf.length() != 0) {
					buf.append("; ");
				}

				buf.append(attrname);
				buf.append(": ");
				String propStr = toSource(value.getString(), attrname);
				buf.append(propStr);

			}
		}
		return buf.toString();
	}

}
