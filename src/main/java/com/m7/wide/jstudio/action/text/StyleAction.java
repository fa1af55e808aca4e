/*
 * Maps each text-style action id to an inline markup tag name. It then gives the formatting base
 * class one of two things, depending on whether the action is checked: a tag name with a null
 * second argument, or a tag element newly created in the pane's document. The action is presented
 * as a check box, so its checked state decides which of the two it hands over.
 */
package com.m7.wide.jstudio.action.text;

import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.TagElem;

public class StyleAction extends FormatAction {

    public static final String BOLD_ACTION_ID = "m7.text.style.bold";
    public static final String ITALIC_ACTION_ID = "m7.text.style.italic";
    public static final String UNDERLINE_ACTION_ID = "m7.text.style.underline";
    public static final String STRIKE_ACTION_ID = "m7.text.style.strike";
    public static final String TELETYPE_ACTION_ID = "m7.text.style.teletype";
    public static final String EMPHASIS_ACTION_ID = "m7.text.style.emphasis";
    public static final String STRONG_ACTION_ID = "m7.text.style.strong";
    public static final String CODE_ACTION_ID = "m7.text.style.code";
    public static final String VARIABLE_ACTION_ID = "m7.text.style.variable";
    public static final String SAMPLE_ACTION_ID = "m7.text.style.sample";
    public static final String KEYBOARD_ACTION_ID = "m7.text.style.keyboard";
    public static final String CITATION_ACTION_ID = "m7.text.style.citation";
    public static final String DEFINITION_ACTION_ID = "m7.text.style.definition";
    public static final String DELETED_ACTION_ID = "m7.text.style.deleted";
    public static final String INSERTED_ACTION_ID = "m7.text.style.inserted";

    public StyleAction(String id, String name) {
        super(id, name);
    }

    /**
     * Compares the action id against each of the fifteen constants in turn; for example,
     * KEYBOARD_ACTION_ID yields "kbd". An id outside the constants trips the assertion when
     * assertions are enabled and otherwise returns null.
     */
    private String getTagName() {
        String id = getId();
        if (id.equals(BOLD_ACTION_ID))
            return "b";
        if (id.equals(ITALIC_ACTION_ID))
            return "i";
        if (id.equals(UNDERLINE_ACTION_ID))
            return "u";
        if (id.equals(STRIKE_ACTION_ID))
            return "s";
        if (id.equals(TELETYPE_ACTION_ID))
            return "tt";
        if (id.equals(EMPHASIS_ACTION_ID))
            return "em";
        if (id.equals(STRONG_ACTION_ID))
            return "strong";
        if (id.equals(CODE_ACTION_ID))
            return "code";
        if (id.equals(VARIABLE_ACTION_ID))
            return "var";
        if (id.equals(SAMPLE_ACTION_ID))
            return "samp";
        if (id.equals(KEYBOARD_ACTION_ID))
            return "kbd";
        if (id.equals(CITATION_ACTION_ID))
            return "cite";
        if (id.equals(DEFINITION_ACTION_ID))
            return "dfn";
        if (id.equals(DELETED_ACTION_ID))
            return "del";
        if (id.equals(INSERTED_ACTION_ID))
            return "ins";
        assert false;
        return null;
    }

    /**
     * Returning true makes the action a check box, whose checked state getActionRunInfo reads.
     */
    public boolean isAsCheckBox() {
        return true;
    }

    protected FormatAction.FormatActionRunInfo getActionRunInfo(EditorPane pane) {
        String tagName = getTagName();
        // A checked style produces run info built from the tag name alone. An unchecked one needs
        // an actual element, created by the pane's own document.
        if (isChecked()) {
            return new FormatAction.FormatActionRunInfo(tagName, null);
        } else {
            TagElem tag = (TagElem) pane.getDocument().createTagElement(3, null,
                    tagName);
            return new FormatAction.FormatActionRunInfo(tag);
        }
    }
}
