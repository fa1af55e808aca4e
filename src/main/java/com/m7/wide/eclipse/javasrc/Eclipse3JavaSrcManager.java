/*
 * Hands out a new Eclipse3BeanModifier for each request, tied to the given web project.
 */
package com.m7.wide.eclipse.javasrc;

import com.m7.wide.javasrc.BeanModifier;
import com.m7.wide.project.WebProject;

public class Eclipse3JavaSrcManager extends EclipseJavaSrcManager {
  public BeanModifier getBeanModifier(WebProject project) {
    return new Eclipse3BeanModifier(project);
  }
}
