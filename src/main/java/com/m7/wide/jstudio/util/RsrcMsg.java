/*
 * Splits a message template into plain-text runs and "{n}" argument placeholders, then renders it
 * as an HTML string in which each argument becomes a link whose href is its position number.
 * setMsgText parses the text into an ordered list of ranges. setArg and setDefaultArgDisplayInfo
 * choose the caption and colour used for each link, and getHtmlMsg reads those choices at render
 * time, so it can be called again after they change. getUsedArgPositions reports which argument
 * numbers the template actually refers to.
 */
package com.m7.wide.jstudio.util;

import com.m7.util.ColorUtil;
import com.m7.wide.mldoc.Range;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RsrcMsg
{
    private String mMsgText;
    /**
     * Ordered MsgRange entries that together cover the whole text with no gaps; a range with a
     * non-negative mArgPosition is an argument.
     */
    private List mMsgRanges;
    /**
     * Keys are Integer positions and values are ArgDisplayInfo entries; looked up when rendering.
     */
    private Map mArgMap = new HashMap(3);
    private ArgDisplayInfo mDefaultArgDisplayInfo;

    public RsrcMsg(String msgText)
    {
        setMsgText(msgText);
    }

    public void setMsgText(String msgText)
    {
        // A null text is treated as empty, which yields no ranges and renders as "<html></html>".
        if (msgText == null) msgText = "";
        mMsgText = msgText; // store it
        mMsgRanges = new ArrayList();

        int len = mMsgText.length();
        int index = 0;

        // Example "Open {0} now" (length 12): the first pass adds text (0,5); '{' at 5 with '}' at
        // 7 adds arg (5,3,pos 0) and moves index to 8; the second pass finds no '{' and adds text
        // (8,4), which ends the loop.
        while (index < len)
        {
            int argIndex = mMsgText.indexOf('{', index);
            int endTextIndex = (argIndex < 0) ? len : argIndex;

            // If there's text before the argument, add the text range
            if (endTextIndex != index)
            {
                mMsgRanges.add(new MsgRange(index, endTextIndex - index));
                index = endTextIndex;
            }

            // If an argument exists, add the argument range
            if (argIndex >= 0)
            {
                MsgRange argRange = getArgRange(argIndex);
                mMsgRanges.add(argRange);
                index = argRange.mOffset + argRange.mLength;
            }
        }
    }

    public void setArg(int position, ArgDisplayInfo argInfo)
    {
        mArgMap.put(new Integer(position), argInfo);
    }

    public void setDefaultArgDisplayInfo(ArgDisplayInfo argInfo)
    {
        mDefaultArgDisplayInfo = argInfo;
    }

    public String getHtmlMsg()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<html>");
        int count = mMsgRanges.size();
        for (int i = 0; i < count; i++)
        {
            MsgRange msgRange = (MsgRange) mMsgRanges.get(i);
            String rangeText = mMsgText.substring(msgRange.mOffset, msgRange.mOffset + msgRange.mLength);

            // Placeholders that were unclosed or non-numeric carry position -1 and fall through to
            // the plain-text branch.
            if (msgRange.mArgPosition >= 0)
            {
                Integer iPos = new Integer(msgRange.mArgPosition);
                // Display info is chosen in order: the per-position entry, then the default, then
                // an empty one. With nothing set, the link shows the raw placeholder, for example
                // "{0}".
                ArgDisplayInfo argInfo = (ArgDisplayInfo) mArgMap.get(iPos);
                if (argInfo == null)
                {
                    argInfo = mDefaultArgDisplayInfo;
                }
                if (argInfo == null)
                {
                    argInfo = new ArgDisplayInfo(null, null);
                }

                String argText = argInfo.mText;
                if ((argText == null) || (argText.length() == 0))
                {
                    argText = rangeText;
                }

                // For the example above with caption "X" this produces <a href='0'>X</a>; a style
                // attribute is added only when a colour was set.
                buffer.append("<a href='");
                buffer.append(msgRange.mArgPosition);
                buffer.append("'");
                if (argInfo.mColor != null)
                {
                    buffer.append(" style='color: ");
                    buffer.append(argInfo.mColor);
                    buffer.append('\'');
                }
                buffer.append('>');
                buffer.append(argText);
                buffer.append("</a>");
            }
            else
            {
                buffer.append(rangeText);
            }
        }

        buffer.append("</html>");

        return buffer.toString();
    }

    /**
     * Only non-negative positions are collected, and a placeholder that repeats appears once. For
     * "{1} and {1}" the result is {1}.
     */
    public Set getUsedArgPositions()
    {
        Set set = new HashSet();
        int count = mMsgRanges.size();
        for (int i = 0; i < count; i++)
        {
            MsgRange msgRange = (MsgRange) mMsgRanges.get(i);
            if (msgRange.mArgPosition >= 0)
            {
                set.add(new Integer(msgRange.mArgPosition));
            }
        }
        return set;
    }

    private MsgRange getArgRange(int argIndex)
    {
        MsgRange msgRange;
        // The search starts after the '{', so any match is greater than zero and the else branch
        // handles only a '{' with no closing brace.
        int endArgIndex = mMsgText.indexOf('}', argIndex + 1);
        if (endArgIndex > 0)
        {
            String posStr = mMsgText.substring(argIndex + 1, endArgIndex);
            Integer pos = null;
            try
            {
                pos = Integer.valueOf(posStr);
            }
            catch (NumberFormatException nfe)
            {
                // Non-numeric content such as "{abc}" or "{ 0}" gets position -1, so the braces
                // stay in the output as plain text.
                pos = new Integer(-1);
            }
            msgRange = new MsgRange(argIndex, endArgIndex + 1 - argIndex, pos.intValue());
        }
        else
        {
            // An unclosed '{' swallows the rest of the text as a single plain-text range.
            msgRange = new MsgRange(argIndex, mMsgText.length() - argIndex);
        }
        return msgRange;
    }


    /**
     *  Information about how to display a message argument in Html.
     */
    public static class ArgDisplayInfo
    {
        public String mText;
        public String mColor;

        public ArgDisplayInfo()
        {}

        /**
         * The colour is stored already converted to a string by ColorUtil, ready to be placed in
         * the style attribute.
         */
        public ArgDisplayInfo(String text, Color color)
        {
            mText = text;
            if (color != null)
            {
                mColor = ColorUtil.getColorHexString(color);
            }
        }
    }

    private static class MsgRange extends Range
    {
        public int mArgPosition;

        public MsgRange(int offset, int len)
        {
            super(offset, len);
            // -1 marks a plain-text range.
            mArgPosition = -1;
        }

        public MsgRange(int offset, int len, int argPosition)
        {
            super(offset, len);
            mArgPosition = argPosition;
        }
    }
}
