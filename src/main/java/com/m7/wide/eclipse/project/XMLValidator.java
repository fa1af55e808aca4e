/*
 * Wraps the WTP XML validator so that it validates only when WTPValidationUtil allows it;
 * otherwise nothing is reported.
 */
package com.m7.wide.eclipse.project;

import org.eclipse.wst.validation.internal.core.ValidationException;
import org.eclipse.wst.validation.internal.provisional.core.IReporter;
import org.eclipse.wst.validation.internal.provisional.core.IValidationContext;
import org.eclipse.wst.xml.core.internal.validation.eclipse.Validator;

public class XMLValidator extends Validator
{

   @Override
   public void validate(IValidationContext helper, IReporter reporter) throws ValidationException
   {
      // For web projects the method returns without touching the reporter.
      if (WTPValidationUtil.needsWTPValidation(helper))
      {
         super.validate(helper, reporter);
      }

   }

}
