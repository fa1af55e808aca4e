/*
 * Declares a single test deciding whether to exclude a merged resource.
 */
package com.bea.wlp.eclipse.common.project.libmodules;

public interface IMergedResourceExclusionFilter {
    
    public boolean excludeResource(IMergedResource mres);
}
