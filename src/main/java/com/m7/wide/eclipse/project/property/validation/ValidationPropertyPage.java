/*
 * A tabbed project property page with two tabs: ValidationPropertyBlock wrapped in a
 * WidePropertyPage, and a WebAppPropPage for file settings. setElement, performOk and dispose are
 * forwarded to every sub-page it created. After OK, if any sub-page asks for a rebuild, one
 * confirmed rebuild of the project artifacts is started.
 */
package com.m7.wide.eclipse.project.property.validation;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.project.property.WebProjectPropertyPage;
import com.m7.wide.eclipse.resources.ResourceKeys;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * A property page for various validation settings.
 */
public class ValidationPropertyPage extends WebProjectPropertyPage
{
	private WebAppPropPage mWebAppPropPage;
	private List mWidePropertyPages = new ArrayList();
	
	/**
	 * {@inheritDoc}
	 */
	protected Control createContents( Composite parent )
	{
		// Without Defaults and Apply buttons, only the OK path reaches the sub-pages from this
		// page.
		noDefaultAndApplyButton();
		
		TabFolder folder = new TabFolder( parent, SWT.NONE );
		
		addPropertyBlock( folder, new ValidationPropertyBlock() );
		
		// Kept in a field so that setElement, performOk and dispose can reach this tab's page.
		mWebAppPropPage = new WebAppPropPage();
		mWebAppPropPage.setElement( getElement() );
		TabItem item = new TabItem( folder, SWT.NONE );
		
		item.setText( NitroxResourceUtil.getInstance().getMessage( ResourceKeys.baseName(), "project.property.files" ) ); 
		item.setData( mWebAppPropPage );
		item.setControl( mWebAppPropPage.createContents( folder ) );
		
		return folder;
	}
	
	private void addPropertyBlock( TabFolder folder, PropertyBlock block )
	{
		WidePropertyPage page = new WidePropertyPage();
		page.setElement( getElement() );
		page.setPropertyBlock( block );
		// The block is initialized with the project before its control is placed in a tab.
		// getWebProject returns null when the element does not adapt to a Java project.
		block.initialize( getWebProject() );
		
		TabItem item = new TabItem( folder, SWT.NONE );
		item.setText( block.getDisplayName() );

		URL imageUrl = block.getImageUrl();
		if ( imageUrl != null )
		{
			// An icon is set only when the block supplies a URL. ValidationPropertyBlock returns
			// null, so its tab has text only.
			item.setImage( ImageDescriptor.createFromURL( imageUrl ).createImage() );
		}
		
		item.setData( page );
		item.setControl( page.createContents( folder ) );
		
		mWidePropertyPages.add( page );
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setElement( IAdaptable element )
	{
		super.setElement( element );
		
		// Null until createContents has run, because the element can be set before the contents
		// exist.
		if ( mWebAppPropPage != null )
		{
			mWebAppPropPage.setElement( element );
		}
		
		Iterator iter = mWidePropertyPages.iterator();
		
		while ( iter.hasNext() )
		{
			WidePropertyPage page = ( WidePropertyPage )iter.next();
			page.setElement( element );
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean performOk()
	{
		boolean rebuildProject = false;
		boolean ok = true;
		
		if ( mWebAppPropPage != null )
		{
			// The page's OK result comes from this call alone. The WidePropertyPage results below
			// are not used.
			ok = mWebAppPropPage.performOk();
			
			if ( mWebAppPropPage.rebuildProject() )
			{
				rebuildProject = true;
			}
		}
		
		Iterator iter = mWidePropertyPages.iterator();
		
		while ( iter.hasNext() )
		{
			WidePropertyPage page = ( WidePropertyPage )iter.next();
			
			// Every page's performOk runs even after an earlier page has asked for a rebuild, so
			// all settings are saved.
			page.performOk();
			if ( page.rebuildProject() )
			{
				rebuildProject = true;
			}
		}
			
		if ( rebuildProject )
		{
			// Runs once, however many pages asked for it, so the user sees at most one
			// confirmation.
			rebuildProjectArtifacts();
		}
		
		return ok;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void dispose()
	{
		super.dispose();
		
		if ( mWebAppPropPage != null )
		{
			mWebAppPropPage.dispose();
		}
		
		Iterator iter = mWidePropertyPages.iterator();
		
		while ( iter.hasNext() )
		{
			WidePropertyPage page = ( WidePropertyPage )iter.next();
			page.dispose();
		}
	}
}
