/*
 * Builds the artifact tree viewer reflectively by loading a fixed implementation class and calling
 * its one-Object constructor with the parent. Any failure is logged and null is returned.
 */
package com.m7.wide.jstudio.appexplorer;

import com.m7.wide.LogMgr;

import java.lang.reflect.Constructor;

public class AppExplorerViewFactory {
	
	public static IArtifactTreeViewer create(Object parent) {
		
		try {
			Class clazz = Class.forName("com.m7.wide.eclipse.jstudio.appexplorer.AppExplorerTreeViewer");
			Constructor ctr = clazz.getConstructor(new Class[]{Object.class});
			return (IArtifactTreeViewer) ctr.newInstance(new Object[] {parent});
        }
		catch (Exception e) {
			LogMgr.getUnhandledExceptionLogger().error(e);
			return null;
		}
	}	
}
