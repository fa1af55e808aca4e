package com.m7.wide.webapp;

import java.net.URL;

/**
 * A <code>TagLibChangeListener</code> is used to know when a tag lib has been modified.
 *
 */
public interface TagLibChangeListener
{
   /**
    * Notify the TagLibChangeListener that a tag lib has changed.
    */
   public void tagLibChanged( final URL url, final WebApp webapp );
}
