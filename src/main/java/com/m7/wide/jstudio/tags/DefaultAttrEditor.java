/*
 * Edits one attribute of a document element through a Swing widget: a text field, text area, combo
 * box or check box, picked from the rendering type and the attribute's metadata, plus optional
 * browse and bind buttons. The committed value lives in mAttrValue. Focus and action events switch
 * mIsEditingMode on, and while it is on getValue reads the widget's text back through
 * syncAttrValue. checkCommit, run on focus loss, Enter, navigation or the save shortcut, fires
 * attrChanged to registered listeners only when that text differs from the committed value. The
 * editing-context and rendering setters are read when getEditorComponents first builds and caches
 * the widgets, so they take effect only if called before that.
 */
package com.m7.wide.jstudio.tags;

import com.m7.swing.LinkLabel;
import com.m7.util.OSUtil;
import com.m7.util.ObjectUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.FormUIManager;
import com.m7.wide.Marker;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.doceditor.marker.ValueRefMarker;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.jstudio.bind.BindDialog;
import com.m7.wide.jstudio.bind.BindDialogVarFilter;
import com.m7.wide.jstudio.bind.DataTypeFilter;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.attr.AttrComboBox;
import com.m7.wide.jstudio.tags.attr.AttrTextArea;
import com.m7.wide.jstudio.tags.attr.AttrTextField;
import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.ResourceElem;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.AttrEditorListener;
import com.m7.wide.tagedit.TagEditInfo;
import com.m7.wide.tagedit.TagEditUtil;
import com.m7.wide.tagedit.TagEditor;
import com.m7.wide.tagedit.TagEditorFactory;
import com.m7.wide.tagedit.internal.TagLabel;
import com.m7.wide.webapp.Localizer;
import com.m7.wide.webapp.MethodReference;
import com.m7.wide.webapp.ValueReference;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.text.JTextComponent;

import org.eclipse.jface.bindings.Trigger;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

/**
 * Registers itself as the action, focus and key listener on the widgets it builds, so every widget
 * event comes back to the handlers at the end of the class.
 */
public class DefaultAttrEditor implements AttrEditor, ActionListener, FocusListener, KeyListener {
	private DocumentElement mElem;
	/**
	 * True when the element's tag definition has no attribute of this name; false when there is no
	 * definition to check against.
	 */
	private boolean mIsCustom;
	private TagAttribute mAttribute;
	/**
	 * The committed value; null means the attribute is unset. While editing, syncAttrValue
	 * replaces it from the widget's text.
	 */
	private AttributeValue mAttrValue;
	private TagEditor mTagEditor;

	/**
	 * Built once by getEditorComponents and reused afterwards, so later configuration changes do
	 * not rebuild the widgets.
	 */
	private List mComponents;

	/**
	 * Null when the rendering type is "none"; every widget-reading method then does nothing or
	 * returns null.
	 */
	private JComponent mEditorComp;
	/**
	 * Created only by a non-modal createLabel; setValue refreshes whether it is clickable.
	 */
	private LinkLabel mLabel;
	private List mListeners;
	
	private boolean mIsTableEditing;
	private boolean mIsModalEditing;
	private boolean mIsFormEditing;
	
	private boolean mIsCodeAssist;
	
	/**
	 * Set while a browse or bind dialog is open, so focusLost ignores the focus moving to the
	 * dialog and neither commits nor leaves editing mode.
	 */
	private boolean mInEdit;
	/**
	 * While true, the widget's text is the live value and the text field shows no rendering
	 * overlay; while false, the overlay shows an icon and label or the default value.
	 */
	private boolean mIsEditingMode;

	private TagEditInfo.BindInfo mBindInfo;
	private String mDefaultValue;
	/**
	 * Recognised values are "none", "textfield", "readonly-textfield", "combobox", "textarea" and
	 * "big-textarea"; any other non-null value gets an 8-row text area, and the whole setting is
	 * ignored in table editing.
	 */
	private String mRenderingType;

	private static final String VAL_REF_ICON = "valref-edit.gif";
	private static final String METHOD_REF_ICON = "methref-edit.gif";
	private static final String RSRC_ICON = "rsrc-edit.gif";
	private static final String DOT_ICON = "dot.gif";
	private static final String BIND_ICON = "bind.gif";

	/**
	 * Column counts handed to AttrTextField; numeric and color attributes get the smaller one.
	 */
	private static final int FIELD_SIZE = 25;
	private static final int SMALLER_FIELD_SIZE = 10;

	/**
	 * Example: with a tag definition that lacks an attribute named "foo", getAttribute returns
	 * null, so mIsCustom becomes true.
	 */
	public DefaultAttrEditor(DocumentElement elem, TagAttribute ta) {
		mElem = elem;
		mAttribute = ta;
		if (ta != null) {
			String name = ta.getName();
			TagDefinition td = elem != null ? elem.getTagDefinition() : null;
			mIsCustom = td != null ? (td.getAttribute(name) == null) : false;
		}
	}
	
	/**
	 * Decides in this order: an explicit rendering type, then a check box, then a combo box when
	 * an enumeration exists, else a text field. Example: a boolean attribute with no rendering
	 * type becomes a check box inline, but in table editing it skips that branch and gets a combo
	 * box from the synthetic true/false enumeration.
	 */
	public JComponent createEditorComponent() {
		JComponent comp = null;
		if ((mRenderingType != null) && !mIsTableEditing) {
			if (mRenderingType.equals("none")) {
				return null;
			}
			if (mRenderingType.equals("textfield") || mRenderingType.equals("readonly-textfield")) {
				// "readonly-textfield" builds the same field but not editable.
				comp = createTextField(FIELD_SIZE, mRenderingType.equals("textfield"));
			} else if (mRenderingType.equals("combobox")) { // is handled below
			} else {
				// Any rendering type not handled above, including "textarea" and "big-textarea",
				// lands here.
				JTextArea textArea = new AttrTextArea(this, !mIsModalEditing);
				// Only "textarea" gets 5 rows; every other type reaching this line gets 8.
				textArea.setRows(mRenderingType.equals("textarea") ? 5 : 8);
				if (mIsModalEditing && (mRenderingType.equals("big-textarea"))) {
					textArea.setColumns(48);
				}
				comp = textArea;
			}
		} else  if (!mIsTableEditing && useCheckBox()) {
			comp = new JCheckBox();
		} 
		if (comp == null) {
			// Reached for the "combobox" type, for table editing and for attributes that do not
			// qualify for a check box.
			Collection enumeration = getEnumeration();
			if ((enumeration != null) && !enumeration.isEmpty()) {
				// The second argument tells the combo box whether a default value is set.
				JComboBox combo = new AttrComboBox(enumeration.toArray(), getDefaultValue() != null);
				comp = combo;
			} else {
				int fieldSize = FIELD_SIZE;
				String subType = mAttribute.getSubType();
				if (mAttribute.isNumeric() || "color".equals(subType)) {
					fieldSize = SMALLER_FIELD_SIZE;
				}
				comp = createTextField(fieldSize, true);
			}
		}
		return comp;
	}

	/**
	 * True for boolean or HTML-flag attributes, or for an enumeration of exactly two entries
	 * holding both "true" and "false". Example: ["false","true"] qualifies, but
	 * ["true","false","auto"] fails the size test.
	 */
	private boolean useCheckBox() {
		if  ((mAttribute.isBoolean()) || (mAttribute.isHtmlFlag())) {
			return true;
		}
		List enumeration = mAttribute.getEnumeration();
		if ((enumeration != null) && (enumeration.size() == 2) && (enumeration.indexOf("true") >= 0) && (enumeration.indexOf("false") >= 0)) {
			return true;
		}
		return false;
	}

	private JComponent createTextField(int fieldSize, boolean isEditable) {
		AttrTextField comp = new AttrTextField(fieldSize);
		if (!isEditable) {
			comp.setEditable(false);
		}
		return comp;
	}
	
	public JComponent getEditorComponent() {
		return mEditorComp;
	}
	
	/**
	 * In form editing, builds a text button adapted by the form UI manager; otherwise builds a
	 * compact button with the dot icon and a tooltip.
	 */
	protected JButton createCustomEditorButton() {
		JButton button;
		if (mIsFormEditing) {
			String title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "browseLabel");
			button = new JButton(title);
			WideEnv.getEnv().getFormUIManager().adapt(button);
		} else {
			Image image = ImageCache.getImage(null, DOT_ICON, ResourceKeys.baseClass());
			button = SwingUtil.createCompactButton(new ImageIcon(image), 2);
			button.setToolTipText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "attredit.browseValueToolTip"));
			// Set the border at runtime for Linux
			if(isTableEditing() && OSUtil.isLinux()) {
				// Table cells on Linux get the explicit compound border built in BUTTON_BORDER.
				button.setBorder(BUTTON_BORDER);
			}
			
		}
		return button;
	}
	
	/**
	 * The bind button always uses the bind icon and tooltip; the Linux table border takes
	 * precedence over form adaptation.
	 */
	protected JButton createCustomBindButton() {
		Image image = ImageCache.getImage(mElem.getDocument(), BIND_ICON, ResourceKeys.baseClass());
		JButton button = SwingUtil.createCompactButton(new ImageIcon(image), isTableEditing() ? 2 : 2);
		// Set the border at runtime for Linux
		if(isTableEditing() && OSUtil.isLinux()) {
			button.setBorder(BUTTON_BORDER);
		}
		else if(mIsFormEditing) 
		{
			FormUIManager manager = WideEnv.getEnv().getFormUIManager();
			manager.adapt(button);
		}
		button.setToolTipText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "attredit.bindValueToolTip")); 
		return button;
	}

	/**
	 * Returns false here, so the browse button appears only for tag-valued attributes unless a
	 * subclass returns true and supplies customEdit.
	 */
	public boolean hasCustomEditor() {
		return false;
	}

	public boolean hasBindEditor() {
		return getBindInfo() != null;
	}
	
	public AttributeValue customEdit() {
		return null;
	}

	/**
	 * True only when the value holds a document element that is a TagElem whose tag definition has
	 * edit info with a modify dialog.
	 */
	private boolean hasTagEditor() {
		AttributeValue av = getValue();
		if ((av != null) && (av.getKind() == AttributeValue.DOC_ELEMENT)) {
			DocumentElement elem = av.getDocElement();
			if (!(elem instanceof TagElem)) {
				return false;
			}
			TagEditInfo editInfo = TagEditUtil.getTagEditInfo(elem.getTagDefinition());
			return (editInfo != null) && (editInfo.getModifyDialogInfo() != null);
		}
		return false;
	}
	
	/**
	 * Requires hasTagEditor to have returned true, since it casts the value's element. Editing a
	 * clone means a cancelled dialog leaves the original element untouched; on OK the clone is
	 * wrapped as the new value.
	 */
	private AttributeValue tagEdit() {
		AttributeValue av = getValue();
		TagElem tag = (TagElem) av.getDocElement().clone();
		TagEditor tagEditor = TagEditorFactory.createTagEditor(tag);
		if (tagEditor == null) {
			return null;
		}
		if (!tagEditor.showTagDialog(false)) {
			return null;
		}
		return AttrValueUtil.newElemAttrValue(tag);
	}

	/**
	 * Returns the dialog's value on OK, or null on cancel so handleCustomEdit leaves the value as
	 * it is.
	 */
	protected AttributeValue bindEdit() {
		BindDialog dlg = createBindDialog();
		
		dlg.setAttributeValue(getValue(), getElement());
		dlg.setVisible(true);
		if (!dlg.isCancelled()) {
			return dlg.getAttributeValue();
		}
		return null;
	}
	
	/**
	 * Requires bind info; the dialog is positioned at the element's model offset and gets the
	 * element itself only for attribute bindings.
	 */
	protected BindDialog createBindDialog() {
		TagEditInfo.BindInfo bi = getBindInfo();
		assert bi != null;

		DocumentElement elem = bi.isAttrBinding() ? getElement() : null;
		BindDialogVarFilter filter = null;
		String filterName = bi.getValRefFilter();
		if (filterName != null) {
			filter = new DataTypeFilter(filterName);
		}
		BindDialog dlg = new BindDialog(mElem.getDocument(), getElement().getModelOffset(), 0, filter);
		String sourceKind = bi.getSourceKind();
		int showOptions;
		// The bind info's source kind must be non-null. "any" maps to option 3, "valref" to 1, and
		// any other kind to 2.
		if (sourceKind.equals("any")) {
			showOptions = 3;
		} else if (sourceKind.equals("valref")) {
			showOptions = 1;
		} else {
			showOptions = 2;
		}
		dlg.setShowOptions(showOptions);
		dlg.setElement(elem);
		return dlg;
	}

	/** Allow subclasses to intercept the value being put into the editing component.
	 */
	protected String computeEditorComponentValue(String valueStr) {
		return valueStr;
	}
	
	/**
	 * Runs the subclass hook first, then pushes the string into whichever widget type is present.
	 * Unknown widget types return early and skip the rendering refresh.
	 */
	protected void setEditorComponentValue(String valueStr) {
		valueStr = computeEditorComponentValue(valueStr);
		JComponent component = getEditorComponent();
		if (component instanceof JTextComponent) {
			((JTextComponent) component).setText(valueStr);
			((JTextComponent) component).setCaretPosition(0);
		} else if (component instanceof JComboBox) {
			((JComboBox) component).setSelectedItem(valueStr);
		} else if (component instanceof JCheckBox) {
			boolean isChecked;
			if (valueStr == null) {
				isChecked = false;
			} else if (mAttribute.isHtmlFlag()) {
				// An HTML flag is checked when the value equals the attribute's own name in any
				// case; for example "NOWRAP" checks a "nowrap" flag.
				isChecked = valueStr.equalsIgnoreCase(mAttribute.getName());
			} else {
				// Only the exact lowercase "true" checks a boolean box; "TRUE" leaves it
				// unchecked.
				isChecked = valueStr.equals(Boolean.TRUE.toString());
			}
			((JCheckBox) component).setSelected(isChecked);
		} else {
			return;
		}
		// Refreshes the overlay so it matches the new value.
		setAttrTextFieldRendering();
	}

	/**
	 * Pushes the committed value into the widget; a null value clears it.
	 */
	private void setEditorComponentValue() {
		if (mEditorComp != null) {
			String valueStr = (mAttrValue != null) ? mAttrValue.getString() : null;
			setEditorComponentValue(valueStr);
		}
	}

	/**
	 * Tries getTextField first, so an editable combo box yields the typed text rather than its
	 * selected item.
	 */
	protected String getEditorComponentValue() {
		JComponent component = getEditorComponent();
		String valueStr = null;
		JTextComponent textField = getTextField();
		if (textField != null) {
			valueStr = textField.getText();
		} else if (component instanceof JComboBox) {
			valueStr = (String) ((JComboBox) component).getSelectedItem();
		} else if (component instanceof JCheckBox) {
			boolean isChecked = ((JCheckBox) component).isSelected();
			if (mAttribute.isHtmlFlag()) {
				if (isChecked) {
					valueStr = mAttribute.getName();
				} else {
					// An unchecked HTML flag yields null, which removes the attribute on commit.
					valueStr = null;
				}
			} else {
				valueStr = Boolean.toString(isChecked);
			}
		}
		return valueStr;
	}

	/**
	 * Returns true and replaces mAttrValue only when the widget text and the committed string
	 * differ. Empty strings on both sides count as null; for example, an empty field with an unset
	 * attribute is no change.
	 */
	private boolean syncAttrValue() {
		if (mEditorComp == null) {
			return false;
		}
		String valueStr = getEditorComponentValue();
		if ((valueStr != null) && (valueStr.length() == 0)) {
			valueStr = null;
		}
		String attrStr = mAttrValue != null ? mAttrValue.getString() : null;
		if ((attrStr != null) && (attrStr.length() == 0)) {
			attrStr = null;
		}
		if (!ObjectUtil.equalObjects(valueStr, attrStr)) {
			// A blank widget yields a null value, which means the attribute is unset.
			mAttrValue = valueStr != null ? AttrValueUtil.newAttrValue(mElem, mAttribute.getName(), valueStr, true) : null;
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the list in a fixed order: the main widget, wrapped in a scroll pane for text areas,
	 * then the browse button, then the bind button. Returns an empty list for rendering type
	 * "none". The current value is pushed in last so the widget starts out showing whatever
	 * initValue set.
	 */
	public List createEditorComponents() {
		List components = new ArrayList(2);
		mEditorComp = createEditorComponent();
		if (mEditorComp == null) {
			return components;
		}

		if (mIsFormEditing) {
			FormUIManager manager = WideEnv.getEnv().getFormUIManager();
			manager.adapt(mEditorComp);
		}

		if (mEditorComp instanceof JCheckBox) {
			((JCheckBox) mEditorComp).addActionListener(this);
			((JCheckBox) mEditorComp).addKeyListener(this);
			mEditorComp.setRequestFocusEnabled(true);
		}
		if (mEditorComp instanceof JComboBox) {
			((JComboBox) mEditorComp).addActionListener(this);
			((JComboBox) mEditorComp).addKeyListener(this);
			mEditorComp.setRequestFocusEnabled(true);
		}
		// Modal text fields get no action or key listener, so Enter does not commit there; they
		// commit on focus loss.
		if (!mIsModalEditing && (mEditorComp instanceof JTextField)) {
			((JTextField) mEditorComp).addActionListener(this);
			((JTextField) mEditorComp).addKeyListener(this);
			mEditorComp.setRequestFocusEnabled(true);
		}
		if (mIsTableEditing) {
			// Inside a table cell the widget drops its border to fit the cell.
			mEditorComp.setBorder(new EmptyBorder(0, 0, 0, 0));
		}
		JComponent addedComp = mEditorComp;
		if (mEditorComp instanceof JTextArea) {
			addedComp = new JScrollPane(mEditorComp, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			if (mIsFormEditing) {
				FormUIManager manager = WideEnv.getEnv().getFormUIManager();
				manager.adapt(addedComp);
			}
		}
		components.add(addedComp);
		// A read-only field gets neither button.
		if (!"readonly-textfield".equals(mRenderingType)) {
			if (hasCustomEditor() || hasTagEditor()) {
				JButton button = createCustomEditorButton();
				components.add(button);
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						handleCustomEdit(true);
					}
				});
				button.setRequestFocusEnabled(true);
			}
			if (hasBindEditor()) {
				JButton button = createCustomBindButton();
				components.add(button);
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						handleCustomEdit(false);
					}
				});
				button.setRequestFocusEnabled(true);
			}
		}
		setEditorComponentValue();
		return components;
	}

	/**
	 * Runs the tag, custom or bind dialog with mInEdit set; the finally block clears it even if
	 * the dialog throws. A non-null result becomes the committed value and notifies listeners, and
	 * editing mode is then left so the overlay is restored.
	 */
	private void handleCustomEdit(boolean isCustomEdit) {
		mInEdit = true;
		AttributeValue newVal;
		try {
			if (isCustomEdit) {
				newVal = hasTagEditor() ? tagEdit() : customEdit();
			} else {
				newVal = bindEdit();
			}
		} finally {
			mInEdit = false;
		}
		if (newVal != null) {
			setValue(newVal);
			attrChanged();
		}
		setEditingMode(false);
	}

	/**
	 * Sends one shared ChangeEvent to each listener in registration order.
	 */
	protected void attrChanged() {
		if (mListeners == null) {
			return;
		}
		int count = mListeners.size();
		ChangeEvent event = new ChangeEvent(this);
		for (int i = 0; i < count; i++) {
			AttrEditorListener l = (AttrEditorListener) mListeners.get(i);
			l.attrChanged(event);
		}
	}
	
	private void fireFocusGained() {
		if (mListeners == null) {
			return;
		}
		int count = mListeners.size();
		for (int i = 0; i < count; i++) {
			AttrEditorListener l = (AttrEditorListener) mListeners.get(i);
			l.attrFocusGained(this);
		}
	}
		
	/**
	 * Returns the main widget when it is a text component, or the editor component of an editable
	 * combo box; otherwise null.
	 */
	private JTextComponent getTextField() {
		JComponent component = getEditorComponent();
		if (component == null) {
			return null;
		}
		if (component instanceof JTextComponent) {
			return (JTextComponent) component;
		}
		if ((component instanceof JComboBox) && ((JComboBox) component).isEditable()) {
			return (JTextComponent) ((JComboBox) component).getEditor().getEditorComponent();
		}
		return null;
	}

	/**
	 * Does nothing if the mode is unchanged, so the overlay is recomputed only on real
	 * transitions.
	 */
	private void setEditingMode(boolean isEditingMode) {
		if (mIsEditingMode == isEditingMode) {
			return;
		}
		mIsEditingMode = isEditingMode;
		setAttrTextFieldRendering();
	}

	/**
	 * Applies only to AttrTextField outside tables. Example: when not editing, with the value
	 * unset and the default "10", the overlay text is "default: 10" with no icon. A plain constant
	 * with no icon gets neither icon nor text, and editing mode clears both.
	 */
	private void setAttrTextFieldRendering() {
		if (mIsTableEditing) {
			return; // don't set rendering info when in a table-like editor
		}
		JTextComponent tf = getTextField();
		if ((tf != null) && (tf instanceof AttrTextField)) {
			ImageIcon renderingIcon = null;
			String renderingText = null;
			if (!mIsEditingMode) {
				AttributeValue attrVal = getValue();
				if (attrVal != null) {
					renderingIcon = getRenderingIcon();
					// The text is computed only when there is an icon to show beside it.
					if (renderingIcon != null) {
						renderingText = getRenderingText();
					}
				} else {
					renderingText = getDefaultValue();
					if (renderingText != null) {
						renderingText = "default: " + renderingText;
					}
				}
			}
			((AttrTextField) tf).setRendering(renderingIcon, renderingText);
		}
	}


	/**
	 * Checks the top-level editor components and all their descendants, so focusLost can tell
	 * focus moving from the field to its own buttons apart from focus leaving the editor. A null
	 * opposite component never matches.
	 */
	private boolean containsComponent(Component comp) {
		if (comp == null) {
			return false;
		}
		List components = getEditorComponents();
		int count = components.size();
		for (int i = 0; i < count; i++) {
			JComponent editorComp = (JComponent) components.get(i);
			if (editorComp == comp) {
				return true;
			}
			List innerComps = SwingUtil.getComponents(editorComp);
			int countInnerComps = innerComps.size();
			for (int j = 0; j < countInnerComps; j++) {
				if (innerComps.get(j) == comp) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Commits any typed text before navigating, so navigateAttr works on the latest value.
	 */
	private void handleNavigateAttr() {
		WideEnv.getEnv().runBusy(new Runnable() {
			public void run() {
				checkCommit();
				navigateAttr();
			}
		});		
	}
	
	public DocumentElement getElement() {
		return mElem;
	}
	
	public void setElement(DocumentElement elem) {
		mElem = elem;
	}
	
	public TagAttribute getAttribute() {
		return mAttribute;
	}

	public TagEditor getTagEditor() {
		return mTagEditor;
	}

	public void setTagEditor(TagEditor tagEditor) {
		mTagEditor = tagEditor;
	}
	
	public void setTableEditing(boolean isTableEditing) {
		mIsTableEditing = isTableEditing;
	}

	public boolean isTableEditing() {
		return mIsTableEditing;
	}

	public void setModalEditing(boolean isModalEditing) {
		mIsModalEditing = isModalEditing;
	}
	
	public boolean isModalEditing() {
		return mIsModalEditing;
	}

	public void setFormEditing(boolean isFormEditing) {
		mIsFormEditing = isFormEditing;
	}
	
	public boolean isFormEditing() {
		return mIsFormEditing;
	}

	public void setCodeAssist(boolean isCodeAssist) {
		mIsCodeAssist = isCodeAssist;
	}
	
	public boolean isCodeAssist() {
		return mIsCodeAssist;
	}

	/**
	 * A boolean attribute without its own enumeration, and with no rendering type or "combobox",
	 * gets the shared static true/false list, built once on first use.
	 */
	public Collection getEnumeration() {
		Collection enumeration = mAttribute.getEnumeration();
		if ((enumeration == null) && mAttribute.isBoolean() && ((mRenderingType == null) || mRenderingType.equals("combobox"))) {
			if (mBooleanEnum == null) {
				mBooleanEnum = new ArrayList(2);
			    mBooleanEnum.add(Boolean.TRUE.toString());
			    mBooleanEnum.add(Boolean.FALSE.toString());
			}
			enumeration = mBooleanEnum;
		}
		return enumeration;
	}

	public Collection getCodeAssistEnum() {
		return getEnumeration();
	}

	public boolean isCustom() {
		return mIsCustom;
	}
	
	public void setCustom(boolean isCustom) {
		mIsCustom = isCustom;
	}
	
	public void setRenderingType(String renderingType) {
		mRenderingType = renderingType;
	}
		
	public TagEditInfo.BindInfo getBindInfo() {
		return mBindInfo;
	}

	public void setBindInfo(TagEditInfo.BindInfo bi) {
		mBindInfo = bi;
	}
	
	public String getDefaultValue() {
		return mDefaultValue;
	}
	
	/**
	 * Ignores a repeated value so the overlay is not recomputed needlessly.
	 */
	public void setDefaultValue(String value) {
		if (ObjectUtil.equalObjects(value, mDefaultValue)) {
			return;
		}
		mDefaultValue = value;
		setAttrTextFieldRendering();
	}
	
	/**
	 * Replaces the committed value without firing attrChanged, mirrors it into the widget and
	 * updates the label's link state.
	 */
	public void setValue(AttributeValue av) {
		mAttrValue = av;
		setEditorComponentValue();
		if (mLabel != null) {
			mLabel.setLinkable(isValueNavigable());
		}
	}

	public void initValue(AttributeValue av) { // used to init the value when first created; subclasses can override this
		setValue(av);
	}
	
	/**
	 * In editing mode the widget's text is pulled in first, so the returned value can change
	 * without listeners being told; only checkCommit notifies them.
	 */
	public final AttributeValue getValue() {
		if (mIsEditingMode) {
			syncAttrValue();
		}
		return mAttrValue;
	}
	
	/**
	 * Builds the widgets on first call, then adds this editor as focus listener to each component
	 * and every nested child, so focus landing inside a scroll pane or combo box editor is still
	 * reported.
	 */
	public final List getEditorComponents() {
		if (mComponents == null) {
			mComponents = createEditorComponents();
			int count = mComponents.size();
			for (int i = 0; i < count; i++) {
				JComponent comp = (JComponent) mComponents.get(i);
				comp.addFocusListener(this);
				List innerComps = SwingUtil.getComponents(comp);
				int countInnerComps = innerComps.size();
				for (int j = 0; j < countInnerComps; j++) {
					((Component) innerComps.get(j)).addFocusListener(this);
				}
			}
		}
		return mComponents;
	}
	
	/**
	 * Panels have their children toggled; text components also have editability toggled alongside
	 * enablement.
	 */
	public void setEnabled(boolean enable) {
		List comps = getEditorComponents();
		Iterator iter = comps.iterator();
		while (iter.hasNext()) {
			JComponent comp = (JComponent) iter.next();
			if (comp instanceof JPanel) { // a panel: enable its child components
				SwingUtil.enableComponents(comp, enable);
			} else {
				comp.setEnabled(enable);
				if (comp instanceof JTextComponent) {
					((JTextComponent) comp).setEditable(enable);
				}
			}
		}
	}
	
	/**
	 * Reports the first component's state, or true when there are no components.
	 */
	public boolean isEnabled() {
		List comps = getEditorComponents();
		if (comps.size() > 0) {
			JComponent comp = (JComponent) comps.get(0);
			return comp.isEnabled();
		}
		return true;
	}
	
	/**
	 * Picks the label in order: the tag element's label, the resource key, the value reference's
	 * text, then the raw string. Returns an empty string when unset.
	 */
	public String getRenderingText() {
		AttributeValue attrVal = getValue();
		if (attrVal == null) {
			return "";
		}
		DocumentElement attrElem = attrVal.getDocElement();
		if (attrElem instanceof TagElem) {
			return new TagLabel(attrVal.getDocElement()).getLabelText();
		} else if (attrElem instanceof ResourceElem) {
			String key = ((ResourceElem) attrVal.getDocElement()).getResourceKey();
			if (key != null) {
				return key;
			}
		}
		ValueReference valRef = AttrValueUtil.getAttrValueRef(attrVal, getElement());
		if (valRef != null) {
			return valRef.toString();
		}
		return attrVal.getString();
	}

	/**
	 * Follows the same priority as getRenderingText: resource icon, tag element image, then the
	 * method-reference or value-reference icon. Plain values get null.
	 */
	public ImageIcon getRenderingIcon() {
		AttributeValue attrVal = getValue();
		if (attrVal == null) {
			return null;
		}
		if ((attrVal.getDocElement() instanceof ResourceElem) && (((ResourceElem) attrVal.getDocElement()).getResourceKey() != null)) {
			return getRsrcEditIcon();
		} else if (attrVal.getDocElement() instanceof TagElem) {
			return new ImageIcon(TagEditUtil.getElemImage(attrVal.getDocElement()));
		}
		
		ValueReference valRef = AttrValueUtil.getAttrValueRef(attrVal, getElement());
		if (valRef != null) {
			return (valRef instanceof MethodReference) ? getMethodRefEditIcon() : getValRefEditIcon();
		}
		return null;
	}

	/**
	 * Loaded once into a static field and shared by all instances.
	 */
	public static ImageIcon getValRefEditIcon() {
		if (mValRefIcon == null) {
			Image image = ImageCache.getImage(null, VAL_REF_ICON, ResourceKeys.baseClass());
			mValRefIcon = new ImageIcon(image);
		}
		return mValRefIcon;
	}

	/**
	 * Creates a new icon on every call rather than caching one.
	 */
	public static ImageIcon getMethodRefEditIcon() {
		Image image = ImageCache.getImage(null, METHOD_REF_ICON, ResourceKeys.baseClass());
		return new ImageIcon(image);
	}

	public static ImageIcon getRsrcEditIcon() {
		if (mRsrcIcon == null) {
			Image image = ImageCache.getImage(null, RSRC_ICON, ResourceKeys.baseClass());
			mRsrcIcon = new ImageIcon(image);
		}
		return mRsrcIcon;
	}

	/**
	 * Commits only in editing mode and when syncAttrValue detects a change; returns true exactly
	 * when listeners were notified.
	 */
	public boolean checkCommit() {
		if (mIsEditingMode && syncAttrValue()) {
			attrChanged();
			return true;
		}
		return false;
	}
	
	/**
	 * Discards typed text by pushing the committed value back into the widget; editing mode stays
	 * as it is.
	 */
	public void revert() {
		setEditorComponentValue();
	}
	
	/**
	 * Ignores duplicate registrations; the list is created on the first add.
	 */
	public void addAttrEditorListener(AttrEditorListener l) {
		if (mListeners == null) {
			mListeners = new ArrayList(1);
		}
		if (!mListeners.contains(l)) {
			mListeners.add(l);
		}
	}
	
	public void removeAttrEditorListener(AttrEditorListener l) {
		if (mListeners != null) {
			mListeners.remove(l);
		}
	}
	
	/**
	 * A check box enters editing mode here because focusGained skips check boxes, and checkCommit
	 * needs editing mode to pick up the toggled state. Full selection after Enter applies only to
	 * plain inline text fields.
	 */
	public void actionPerformed(ActionEvent e) {
		JComponent component = getEditorComponent();
		if (component instanceof JCheckBox) {
			setEditingMode(true);
		}
		checkCommit();
		if ((e.getSource() == component) && !mIsTableEditing && !mIsModalEditing && !mIsFormEditing && (component instanceof JTextComponent)) {
			((JTextComponent) component).selectAll();
		}
	}

	public void focusGained(FocusEvent e) {
		// Check boxes enter editing mode on action, not on focus
		if (!(getEditorComponent() instanceof JCheckBox)){
			setEditingMode(true);
		}
		fireFocusGained();
	}

	/**
	 * Skipped while a dialog is open or when focus moves to another of this editor's components; a
	 * null opposite component, as when focus leaves the window, commits.
	 */
	public void focusLost(FocusEvent e) {
		if (!mInEdit && !containsComponent(e.getOppositeComponent())) {
			checkCommit();
			setEditingMode(false);
		}
	}

	/**
	 * Modal editing gets a plain label with no navigation; otherwise the link label triggers
	 * commit and navigation when activated.
	 */
	public JComponent createLabel(String labelStr) {
		if (isModalEditing()) {
			return new JLabel(labelStr);
		}
		mLabel = new LinkLabel(labelStr, null, false) {
			@Override
			protected void linkActivated() {
				handleNavigateAttr();
			}
		};
		return mLabel;
	}

	/**
	 * Returns false here; subclasses that return true make plain constants and default values
	 * navigable.
	 */
	public boolean isNavigable() {
		return false;
	}

	/**
	 * Example: a value with a value reference or a resource element is navigable. An empty-string
	 * value falls through to the default-value rule.
	 */
	public boolean isValueNavigable() {
		AttributeValue av = getValue();
		if ((av != null) && (av.getString().length() != 0)) {
			int kind = av.getKind();
			// Plain CONSTANT values count only when a subclass makes isNavigable true.
			return (AttrValueUtil.getAttrValueRef(av, getElement()) != null) || (av.getDocElement() instanceof ResourceElem) || (isNavigable() && (kind == AttributeValue.CONSTANT));
		}
		return isNavigable() && (getDefaultValue() != null); // if a default has been set, then there is something to navigate to
	}

	/**
	 * Prefers the resource editor marker from the localizer matching the resource's plugin type
	 * and the document's locale. If none is found, it falls back to a value-reference marker;
	 * plain constants open nothing.
	 */
	public void navigateAttr() {
		AttributeValue av = getValue();
		if (av == null) {
			return;
		}
		Marker marker = null;
		ValueReference valRef = AttrValueUtil.getAttrValueRef(av, getElement());

		// handle resource (resource editor)
		if (av.getDocElement() instanceof ResourceElem) {
			ResourceElem rsrcElem = (ResourceElem) av.getDocElement();
			if (rsrcElem.getResourceKey() != null) {
				Document document = getElement().getDocument();
				Localizer localizer = document.getCompoundLocalizer().getLocalizerByPluginType(rsrcElem.getLocalizerPluginType());
				if (localizer != null) {
					marker = localizer.getResourceMarker(rsrcElem.getBundleBaseName(), rsrcElem.getResourceKey(), DocumentUtil.getDocLocale(document));
				}
			}
		}
		if ((marker == null) && (valRef != null)) {
			marker = new ValueRefMarker(valRef, getElement());
		}
		if (marker != null) {
			marker.open();
		}
	}

	public List getActions() {
		return Collections.EMPTY_LIST;
	}

	public void keyPressed(KeyEvent e) {
	}
	
	/**
	 * On Linux, Enter is turned into an action event sourced from the editor component, so
	 * actionPerformed commits and selects the text. The rest matches the key against the
	 * workbench's active save binding.
	 */
	public void keyReleased(KeyEvent e) {
		
		// On Linux, treat Enter as an action on the editor component
      	if(OSUtil.isLinux()) {
    		if(e.getKeyCode() == KeyEvent.VK_ENTER) {
    			actionPerformed(new ActionEvent(getEditorComponent(), KeyEvent.KEY_RELEASED, ""));
    		}
    	}

		// Commit and save the active editor when the workbench save shortcut is pressed
		IBindingService bindingService = (IBindingService) PlatformUI.getWorkbench().getAdapter(
				IBindingService.class);
		// No save binding means no save handling.
		TriggerSequence seq = bindingService.getBestActiveBindingFor("org.eclipse.ui.file.save");
		if (seq == null)
			return;
		Trigger[] triggers = seq.getTriggers();
		if (triggers == null)
			return;
		for (Trigger trigger : triggers) {
			if (trigger instanceof KeyStroke) {
				KeyStroke saveKeyStroke = (KeyStroke) trigger;
				int saveKeyModifiers = saveKeyStroke.getModifierKeys();
				// Each negated XOR passes only when the modifier is both required and held, or
				// neither, so an extra held modifier also fails the match.
				if (saveKeyStroke.getNaturalKey() == e.getKeyCode() 
						&& !((saveKeyModifiers & 0x40000) != 0 ^ e.isControlDown()) // ctrl matches the save shortcut
						&& !((saveKeyModifiers & 0x10000) != 0 ^ e.isAltDown()) // alt matches the save shortcut
						&& !((saveKeyModifiers & 0x20000) != 0 ^ e.isShiftDown()) // shift matches the save shortcut
						&& !((saveKeyModifiers & 0x400000) != 0 ^ e.isMetaDown()) // command matches the save shortcut
				) {
					// Commits before saving so the typed text reaches the document.
					checkCommit();
					// The save is queued onto the SWT display thread to run after this Swing key
					// handler returns.
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						public void run() {
							IEditorPart activeEditor = Plugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
							activeEditor.doSave(null);
						}
					});
					return;
				}
			}
		}
  }
	
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Used only for compact buttons in table editing on Linux; built once when the class loads.
	 */
	private static final Border BUTTON_BORDER = 
		BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIManager.getColor("button.foreground")), //$NON-NLS-1$
							 BorderFactory.createEmptyBorder(2, 2, 2, 2));
	/**
	 * Shared by every instance, filled lazily by getEnumeration and returned directly, so callers
	 * see the same list object.
	 */
	private static  List mBooleanEnum;
	private static  ImageIcon mValRefIcon;
	private static  ImageIcon mRsrcIcon;
	
}
