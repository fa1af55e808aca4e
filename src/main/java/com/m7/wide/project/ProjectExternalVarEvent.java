/*
 * Resource change event that carries a raw collection of document URLs, which getDocUrls returns
 * unchanged.
 */
package com.m7.wide.project;

import java.util.Collection;

public class ProjectExternalVarEvent extends ProjectResourceChangeEvent {
	Collection mUrls;
	
	public ProjectExternalVarEvent(Collection urls, WebProject project) {
		super(project, 0, project);
		mUrls = urls;
	}

	public Collection getDocUrls() {
		return mUrls;
	}
}
