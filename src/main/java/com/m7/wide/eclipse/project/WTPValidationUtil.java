/*
 * Decides whether the stock WTP validators should run: only for projects that Util.isWebProject
 * reports as not being web projects.
 */
package com.m7.wide.eclipse.project;

import com.m7.wide.eclipse.Util;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.validation.internal.operations.WorkbenchContext;
import org.eclipse.wst.validation.internal.provisional.core.IValidationContext;

public class WTPValidationUtil
{
   public static boolean needsWTPValidation(IValidationContext context)
   {

      assert context instanceof WorkbenchContext;
      // With assertions off, a context that is not a WorkbenchContext fails here with a
      // ClassCastException.
      WorkbenchContext wbContext = (WorkbenchContext) context;

      IProject project = wbContext.getProject();
      assert project != null;

      boolean isWebProject = Util.isWebProject(project);
      return !isWebProject;

   }

}
