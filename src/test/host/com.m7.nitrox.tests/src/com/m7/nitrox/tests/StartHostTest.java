package com.m7.nitrox.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.Eclipse3WideEnv;
import com.m7.wide.eclipse.jstudio.Plugin;

import org.junit.Test;

public class StartHostTest
{
	/**
	 * The program's application ran the workbench, and the plug-in, activated by Eclipse, set up its
	 * environment with the defaults of its data folder.
	 */
	@Test
	public void applicationActivatesThePlugin()
	{
		assertEquals("true", System.getProperty("m7.launcher"));
		assertNotNull(Plugin.getDefault());
		assertTrue(WideEnv.getEnv() instanceof Eclipse3WideEnv);
		assertTrue(WideEnv.getEnv().isInitialized());
		assertEquals("com.m7.wide.eclipse.doceditor.EclipseSourcePane",
			WideEnv.getEnv().getPreferenceManager().getString("editor.source.paneClass.eclipse"));
	}
}
