/*
 * Links the generic source-modification interfaces to their Eclipse versions: each call builds a
 * new EclipseBeanModifier for the project, and method creators are obtained from such a modifier.
 */
package com.m7.wide.eclipse.javasrc;

import com.m7.wide.javasrc.BeanModifier;
import com.m7.wide.javasrc.JavaSrcManager;
import com.m7.wide.javasrc.MethodCreator;
import com.m7.wide.project.WebProject;

public class EclipseJavaSrcManager implements JavaSrcManager {

    public BeanModifier getBeanModifier(WebProject project) {
        return new EclipseBeanModifier(project);
    }
    public MethodCreator getMethodCreator(WebProject project) {
        BeanModifier beanModifier = getBeanModifier(project);
        return beanModifier.getMethodCreator();
    }

}
