/*
 * Wraps a document fragment for clipboard and drag transfer, offering it either as the fragment
 * object itself or as a plain-text rendering. The text form is built by walking the fragment tree
 * depth-first, emitting text-like content, decoded entities, line breaks and collapsed whitespace.
 * Static target document and range fields let a paste site record where the data is going before
 * it calls getTransferData, and that call clears the stored document when it finishes.
 */
package com.m7.wide.doceditor.datatransfer;

import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.parser.MlEntities;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class FragmentTransferable implements Transferable, ClipboardOwner
{
    private DocFragmentElem mFragment;

    /**
     * Flavor under which the fragment object itself is handed out; its representation class is
     * DocFragmentElem.
     */
    public static final DataFlavor FRAGMENT_FLAVOR =
        new DataFlavor(DocFragmentElem.class, "nitrox.fragment");

    /**
     * Extra flavor, offered only when canDropOver returns true; getTransferData answers it with
     * the same fragment as FRAGMENT_FLAVOR.
     */
    public static final DataFlavor DROP_OVER_FRAGMENT_FLAVOR =
        new DataFlavor(Thread.class, "nitrox.dropOverFragment");

    /**
     * Shared by all instances and set through setTargetContext, not held per transfer object.
     */
    private static Document mDocument;
    private static Range mRange;

    /**
     * Base flavor list; getTransferDataFlavors returns this very array when drop-over is off, so
     * callers must not modify it.
     */
    private static final DataFlavor mFlavors[] =
        {
            DataFlavor.stringFlavor,
            FRAGMENT_FLAVOR
        };

    public FragmentTransferable(DocFragmentElem fragment)
    {
        mFragment = fragment;
    }

    public static void setTargetContext(Document doc, Range range)
    {
        mDocument = doc;
        mRange = range;
    }

    public static Document getTargetDoc()
    {
        return mDocument;
    }

    public static Range getTargetRange()
    {
        return mRange;
    }

    protected DocFragmentElem getFragment()
    {
        return mFragment;
    }

    /**
     * Returns true if the drop-over fragment flavor is also offered.
     */
    public boolean canDropOver()
    {
        return false;
    }

    private String getTransferStr()
    {
        DocFragmentElem fragment = getFragment();
        // A null fragment yields an empty string rather than failing.
        if (fragment == null)
        {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        appendTransferStr(fragment, buffer);

        return buffer.toString();
    }

    private void appendTransferStr(DocumentElement elem, StringBuffer buffer)
    {
        // Each element contributes its own text before its children are visited, so the output
        // follows document order.
        int elemType = elem.getType();

        switch (elemType)
        {
            // Tags outside INLINE_CATEGORY and TEXT_CATEGORY start on a new line.
            case DocumentElement.END_TAG_ELEMENT:
            {
                int tagCat = elem.getTagDefinition().getCategory();
                if (tagCat != TagDefinition.INLINE_CATEGORY &&
                    tagCat != TagDefinition.TEXT_CATEGORY)
                {
                    buffer.append(System.getProperty("line.separator"));
                }
            }
            break;

            case DocumentElement.TEXT_ELEMENT:
            case DocumentElement.COMMENT_ELEMENT:
            case DocumentElement.SERVER_SCRIPT_ELEMENT:
            case DocumentElement.EXPRESSION_ELEMENT:
            
                buffer.append(elem.getText());
                break;

            case DocumentElement.ENTITY_ELEMENT:
                // Entities are decoded to a single character; an entity for which the lookup
                // returns 0 is dropped.
                char entityChar = MlEntities.getEntityChar(elem.getText());
                if (entityChar != 0)
                    buffer.append(entityChar);
                break;

            case DocumentElement.TAG_ELEMENT:
                // A br tag yields a line break; other start tags add nothing themselves.
                if (ElementUtil.isSameTag(elem, null, "br"))
                {
                    buffer.append(System.getProperty("line.separator"));
                }
                break;

            case DocumentElement.WHITE_ELEMENT :
            {
                // append a space but only if this is not at the beginning of
                // a line
                int len = buffer.length();
                // Whitespace collapses: a space is added only after a character other than space,
                // CR or LF, so two whitespace elements in a row give one space and none is added
                // at the start.
                if (len != 0)
                {
                    char lastChar = buffer.charAt(len - 1);
                    if (lastChar != ' ' && lastChar != '\r' && lastChar != '\n')
                    {
                        buffer.append(' ');
                    }
                }
                break;
            }
            
            default:
                break;
        }

        int childCount = elem.getChildrenCount();
        for (int i = 0; i < childCount; i++)
        {
            appendTransferStr(elem.getChild(i), buffer);
        }
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        DataFlavor flavors[];
        // With drop-over off the shared array is returned; otherwise a new array holds the base
        // flavors with the drop-over flavor appended at the end.
        if (!canDropOver())
        {
            flavors = mFlavors;
        }
        else
        {
            flavors = new DataFlavor[mFlavors.length + 1];
            System.arraycopy(mFlavors, 0, flavors, 0, mFlavors.length);
            flavors[mFlavors.length] = DROP_OVER_FRAGMENT_FLAVOR;
        }
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        // Support is checked against the same list that getTransferDataFlavors returns, so the two
        // always agree.
        DataFlavor[] flavors = getTransferDataFlavors();
        for (int i = 0; i < flavors.length; i++)
        {
            if (flavors[i].equals(flavor))
            {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException
    {
        try
        {
            if (flavor.equals(FRAGMENT_FLAVOR) ||
                flavor.equals(DROP_OVER_FRAGMENT_FLAVOR))
            {
                return getFragment();
            }
            else if (flavor.equals(DataFlavor.stringFlavor))
            {
                return getTransferStr();
            }

            throw new UnsupportedFlavorException(flavor);
        }
        finally
        {
            // Runs on every path, including the unsupported-flavor throw, so the target document
            // recorded by setTargetContext lasts for only one data request.
            mDocument = null;
        }
    }

    // from ClipboardOwner
    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
    }
}
