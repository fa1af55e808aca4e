/*
 * Creates SWT composites for embedding, always with the EMBEDDED style and a fill layout, and
 * reports their native handle, preferring a reflectively read embeddedHandle field over the plain
 * handle.
 */
package com.m7.wide.eclipse;

import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class Eclipse3CompositeFactory extends CompositeFactory
{
  public Composite newEmbeddedComposite(Composite parent, int style)
  {
    // The style argument is ignored, so every composite made here is SWT.EMBEDDED.
    Composite embedded = new Composite(parent, SWT.EMBEDDED);
    embedded.setLayout(new FillLayout());
    if (embedded == null) SWT.error(SWT.ERROR_NULL_ARGUMENT);
    if ((embedded.getStyle() & SWT.EMBEDDED) == 0) SWT.error(SWT.ERROR_INVALID_ARGUMENT);
    return embedded;
  }

  public long embeddedHandle(Composite embedded, boolean hasEmbedded)
  {
    if (hasEmbedded)
    {
      Class clazz = Composite.class;
      try
      {
        // Reflection lets the same code run whether or not Composite declares a public
        // embeddedHandle field.
        Field handleField = clazz.getField("embeddedHandle");
        return ((Number)handleField.get(embedded)).longValue();
      }
      catch (Exception e)
      {
        // fall through if there's no "embeddedHandle" in this class
      }
    }
    return super.embeddedHandle(embedded, false);
  }
}
