package com.m7.wide.webapp;

import java.net.URL;

/**
 * A callback interface for hot deploy to run manager.
 */
public interface RunManager
{
   /**
    * Add the file to the list of files that are to be "hot deployed" to the running server.
    * 
    * @param webApp the web app
    * @param url the file
    */
   public void addToHotDeployList( WebApp webApp, URL url );

   /**
    * Remove the file from the list of files that are to be "hot deployed" to the running server.
    * 
    * @param webApp the web app
    * @param url the file
    */
   public void removeFromHotDeployList( WebApp webApp, URL url );

   /**
    * Remove the files of the web app from the list of files that are to be "hot deployed" to the running server.
    * 
    * @param webApp the web app
    */
   public void removeWebAppFromHotDeployList( WebApp webApp );
}
