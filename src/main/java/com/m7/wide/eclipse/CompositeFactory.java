package com.m7.wide.eclipse;

import org.eclipse.swt.widgets.Composite;

/**
 * The defaults create a plain composite and return its own native handle; subclasses override both
 * for embedding.
 */
public abstract class CompositeFactory
{
  /** Create an embedded composite */
  public Composite newEmbeddedComposite(Composite parent, int style)
  {
    // default implementation
    return new Composite(parent, style);
  }

  /** Return the native handle of the embedded composite */
  public long embeddedHandle(Composite embedded, boolean hasEmbedded)
  {
    // default implementation
    return embedded.handle;
  }
}
