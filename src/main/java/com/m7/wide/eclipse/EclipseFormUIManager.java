/*
 * Supplies form colors and the form title font from the running SWT environment. Without a current
 * display, fixed defaults are used and mColorInitialized stays false; with one, title, background,
 * foreground and border come from the display's list colors, while the separator keeps a fixed
 * RGB. The title font is built from the JFace header font as an AWT font, with the Swing label
 * font as fallback.
 */
package com.m7.wide.eclipse;

import com.m7.util.FontUtil;
import com.m7.util.OSUtil;
import com.m7.wide.FormUIManager;
import com.m7.wide.mleditor.Fonts;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class EclipseFormUIManager extends FormUIManager
{
		/**
	 * @see FormUIManager#initializeColor()
	 */
	protected void initializeColor()
	{
		// Display.getCurrent returns null when called off an SWT UI thread.
		Display display = Display.getCurrent();
		if( display == null )
		{
			createColor( "forms.TITLE", 152, 170, 203 );
			createColor( "forms.SEPARATOR", 152, 170, 203 );
			createColor( "forms.BACKGROUND", java.awt.Color.white );
			createColor( "forms.FOREGROUND", java.awt.Color.black );
			createColor( "forms.BORDER", java.awt.Color.darkGray );

			mColorInitialized = false;
		}
		else
		{
			String osname = System.getProperty( "os.name" ).toLowerCase();

			org.eclipse.swt.graphics.Color c;
			//title color
			if( osname.startsWith( "mac os" ) )
				c = display.getSystemColor( org.eclipse.swt.SWT.COLOR_LIST_FOREGROUND );
			else
				c = display.getSystemColor( org.eclipse.swt.SWT.COLOR_LIST_SELECTION );
			createColor( "forms.TITLE", c.getRed(), c.getGreen(), c.getBlue() );

			//separator
			createColor( "forms.SEPARATOR", 152, 170, 203 );

			//background
			c = display.getSystemColor( org.eclipse.swt.SWT.COLOR_LIST_BACKGROUND );
			createColor( "forms.BACKGROUND", c.getRed(), c.getGreen(), c.getBlue() );

			//foreground
			c = display.getSystemColor( org.eclipse.swt.SWT.COLOR_LIST_FOREGROUND );
			createColor( "forms.FOREGROUND", c.getRed(), c.getGreen(), c.getBlue() );

			//border
			createColor( "forms.BORDER", c.getRed(), c.getGreen(), c.getBlue() );

			mColorInitialized = true;
		}
	}

	/**
	 * @see FormUIManager#initializeFont()
	 */
	protected void initializeFont()
	{
		Font font = org.eclipse.jface.resource.JFaceResources.getHeaderFont();
		FontData[] data = font.getFontData();

		java.awt.Font titleFont;
		if( data != null && data.length > 0 )
		{
			int fontStyle = ( data[0].getStyle() == org.eclipse.swt.SWT.BOLD ) ? java.awt.Font.BOLD : java.awt.Font.PLAIN;
			fontStyle |= data[0].getStyle() == org.eclipse.swt.SWT.ITALIC ? java.awt.Font.ITALIC : 0;

			int height = data[0].getHeight();
			
			//enlarge the font on Windows
			if( OSUtil.isWindows() )
				height = height + ( height / 3 );
			
			// Outside western locales the logical "Dialog" font is used instead of the header
			// font's name.
			String name = FontUtil.isWesternLocale() ? data[0].getName() : "Dialog";
			titleFont = Fonts.getFont( name, height, fontStyle );
		}
		else
		{
			titleFont = javax.swing.UIManager.getFont( "Label.font" );
		}

		mFontRegistry.put( "forms.TITLE.FONT", titleFont );

		mFontInitialized = true;
	}
}
