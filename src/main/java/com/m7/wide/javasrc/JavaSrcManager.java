package com.m7.wide.javasrc;

import com.m7.wide.project.WebProject;

/**
 * Factory of per-project source editors. Each call returns a new instance, so no modifier or
 * creator is shared between callers.
 */
public interface JavaSrcManager
{
    /**
     * Get a new instance of the bean source file modifier for the project.
     * @param project project that the modifier will work on
     */
    BeanModifier getBeanModifier(WebProject project);

    /**
     * Get a new instance of the method creator for the project.
     * @param project project that the method creator will work on
     */
    MethodCreator getMethodCreator(WebProject project);
}
