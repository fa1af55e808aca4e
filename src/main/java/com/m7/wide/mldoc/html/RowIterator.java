/*
 * Collects a table's tr rows once, at construction and in document order, then serves them by
 * position or in sequence; rows added to the table afterwards are not included.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
   Provides collecting of &lt;tr&gt; table rows elements.
*/
public class RowIterator implements Iterator
{
  protected RowIterator(HtmlTableElem table)
  {
    addRows(table);
  }

  public int count()
  {
    return mRows.size();
  }

  public HtmlRowElem nextRow()
  {
    return (HtmlRowElem)next();
  }

  /**
   * Out-of-range indexes return null; indexOf compares rows by identity and returns -1 when the
   * row is absent.
   */
  public HtmlRowElem rowAt(int index)
  {
    if ((index < 0) || (index >= count()))
    {
      return null;
    }
    return (HtmlRowElem)mRows.get(index);
  }

  public int indexOf(HtmlRowElem row)
  {
    int count = count();
    for (int i=0; i<count; i++)
    {
      if (row == rowAt(i))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Descends through tag children that are not rows, but never into a tr or a nested
   * HtmlTableElem, so rows of inner tables are left out; children that are not tags are skipped.
   */
  private void addRows(DocumentElement parent)
  {
    int count = parent.getChildrenCount();
    for (int i=0; i<count; i++)
    {
      DocumentElement child = parent.getChild(i);
      // 3 is the tag element type
      if (child.getType() == DocumentElement.TAG_ELEMENT)
      {
        if (ElementUtil.isSameTag(child, null, "tr"))
        {
          mRows.add(child);
        }
        else if (!(child instanceof HtmlTableElem))
        {
          addRows(child);
        }
      }
    }
  }

  // Iterator implementation

  public boolean hasNext()
  {
    return mIndex < mRows.size();
  }

  public Object next()
  {
    return mRows.get(mIndex++);
  }
  
  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  private List mRows = new ArrayList();
  private int mIndex;
}
