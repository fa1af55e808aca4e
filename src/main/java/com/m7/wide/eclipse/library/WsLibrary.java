/*
 * Holds the settings of one Web Services library: a name, a download flag, one or two locations,
 * two version strings and a list of jars. The constructor routes every value through the setters,
 * and the getters return the stored references. toExternalForm and fromExternalForm turn the
 * object into a single '^'-delimited string of seven fields, with jars separated by ',', and back
 * again. fromExternalForm returns null on a wrong field count or a failure while building the jar
 * list.
 */
package com.m7.wide.eclipse.library;

import com.m7.util.StringUtil;
import com.m7.wide.LogMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class which describes a library of Web Services related classes, both
 * generated and libraries necessary to compile/implement Web Services.
 */
public class WsLibrary
{
    private String       mName;
    private boolean      mBeaDownload;
    private File         mLibraryLocation;
    private File         mLibraryLocation2;
    private String       mLibraryVersion;
    private String		 mLibraryExactVersion;
    /**
     * Filled with File objects when read by fromExternalForm; stored as given, without copying, by
     * setLibraryJars.
     */
    private List         mLibraryJars;

    //----------------------------------------------------------------------------------------------------

    public WsLibrary( String       pName,
                      boolean      pBeaDownload,
                      File         pLibraryLocation,
                      File         pLibraryLocation2,
                      String       pLibraryVersion,
                      String		pLibraryExactVersion,
                      List         pLibraryJars )
    {
        setName( pName );
        setBeaDownload( pBeaDownload );
        setLibraryLocation( pLibraryLocation );
        setLibraryLocation2( pLibraryLocation2 );
        setLibraryVersion( pLibraryVersion );
        setLibraryExactVersion( pLibraryExactVersion );
        setLibraryJars( pLibraryJars );
    }

    //----------------------------------------------------------------------------------------------------

    public String getName()
    {
        return( mName );
    }

    public void setName( String pName )
    {
        mName = pName;
    }
    
    public boolean isBeaDownload()
    {
        return( mBeaDownload );
    }
    
    public void setBeaDownload( boolean pBeaDownload )
    {
        mBeaDownload = pBeaDownload;
    }    

    public File getLibraryLocation()
    {
        return( mLibraryLocation );
    }

    public void setLibraryLocation( File pLibraryLocation )
    {
        mLibraryLocation = pLibraryLocation;
    }

    public File getLibraryLocation2()
    {
        return( mLibraryLocation2 );
    }
    
    public void setLibraryLocation2( File pLibraryLocation2)
    {
        mLibraryLocation2 = pLibraryLocation2;
    }    

    public String getLibraryVersion()
    {
        return( mLibraryVersion );
    }

    public void setLibraryVersion( String pLibraryVersion )
    {
        mLibraryVersion = pLibraryVersion;
    }

    public String getLibraryExactVersion()
    {
        return( mLibraryExactVersion );
    }

    public void setLibraryExactVersion( String pLibraryExactVersion )
    {
        mLibraryExactVersion = pLibraryExactVersion;
    }    
    
    public List getLibraryJars()
    {
        return( mLibraryJars );
    }

    public void setLibraryJars( List pLibraryJars )
    {
        mLibraryJars = pLibraryJars;
    }

    //----------------------------------------------------------------------------------------------------

    /**
     * form WSLibrary structure into string
     *
     * Delimiters:  '^' between fields
     *              ',' between library jars
     */
    public String toExternalForm()
    {
        // Fields go in a fixed order that fromExternalForm reads back by index: name, download
        // flag, location, second location, version, exact version and jars.
        List lTmpList = new ArrayList();
        lTmpList.add( getName() );
        // Writes "true" or "false", which Boolean.valueOf reads back in fromExternalForm.
        lTmpList.add( new Boolean( isBeaDownload() ).toString() );
        lTmpList.add( mLibraryLocation.getAbsolutePath() );
        // A missing second location is written as an empty field so the field count stays at
        // seven; fromExternalForm turns the empty field back into null.
        if ( mLibraryLocation2 == null )
        {
            lTmpList.add( "" );
        }
        else
        {
            lTmpList.add( mLibraryLocation2.getAbsolutePath() );
        }
        lTmpList.add( mLibraryVersion );
        lTmpList.add( mLibraryExactVersion );
        // A null result from listToStr is stored as an empty field, keeping seven fields.
        String lStringJars = StringUtil.listToStr( mLibraryJars, ',' );
        lTmpList.add( lStringJars == null ? "" : lStringJars );
       
		// For example, a library named lib with the flag false, no second location, versions 1.0
		// and 1.0.2 and no jars yields the fields lib, false, its absolute path, empty, 1.0, 1.0.2
		// and empty.
		return StringUtil.listToStr( lTmpList, '^' );
    }

    //----------------------------------------------------------------------------------------------------

    /**
     * Build Web Services Library from External form
     *
     * Delimiters:  '^' between fields
     *              ',' between library jars
     */
    public static WsLibrary fromExternalForm( String pExtForm )
    {
        List lTmpList = StringUtil.strToList( pExtForm, '^' );
        // Exactly seven fields are accepted, matching what toExternalForm writes; any other count
        // gives null.
        if ( lTmpList.size() != 7 )
            return null;

        // construct Web Services Library
        String lName = (String)lTmpList.get( 0 );
        String lDownloadFromBea = (String)lTmpList.get( 1 );
        String lLibraryLocation = (String)lTmpList.get( 2 );
        String lLibraryLocation2 = (String)lTmpList.get( 3 );
        String lLibraryVersion = (String)lTmpList.get( 4 );
        String lLibraryExactVersion = (String)lTmpList.get( 5 );
        String lLibraryStringJars = (String)lTmpList.get( 6 );

        // Splits the last field into jar paths; each becomes a File below.
        List lTmpList2 = StringUtil.strToList( lLibraryStringJars, ',' );
        List lLibraryJars = new ArrayList();
        try
        {
            // A null result from strToList leaves the jar list empty rather than failing.
            if ( lTmpList2 != null )
            {
                String[] lClassUrlStrs = (String[])lTmpList2.toArray( new String[ lTmpList2.size() ] );
                for( int ii=0; ii<lClassUrlStrs.length; ++ii )
                    lLibraryJars.add( new File( lClassUrlStrs[ii] ) );
            }
        }
        catch ( Exception pExc )
        {
            // Any exception while building the jar list is logged, and null is returned instead of
            // a partial library.
            LogMgr.getUnhandledExceptionLogger().error( "WsLibrary.fromExternalForm", pExc );
            return null;
        }

        // Both a null and an empty fourth field give a null second location, which is the reverse
        // of the empty field written by toExternalForm.
        File lLocation2 = null;
        if ( lLibraryLocation2 != null && lLibraryLocation2.length() != 0 )
        {
            lLocation2 = new File( lLibraryLocation2 );
        }
        
        // build Web Services Library
        return new WsLibrary(
            lName,
            Boolean.valueOf( lDownloadFromBea ).booleanValue(),
            new File( lLibraryLocation ),
            lLocation2,
            lLibraryVersion,
            lLibraryExactVersion,
            lLibraryJars );
    }

    //----------------------------------------------------------------------------------------------------

} /* end class WsLibrary */
