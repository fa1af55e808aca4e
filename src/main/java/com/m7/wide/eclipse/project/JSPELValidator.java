/*
 * Runs the standard WTP JSP expression-language validation only for contexts that
 * WTPValidationUtil.needsWTPValidation accepts; for any other context it returns without reporting
 * anything.
 */
package com.m7.wide.eclipse.project;

import org.eclipse.wst.validation.internal.core.ValidationException;
import org.eclipse.wst.validation.internal.provisional.core.IReporter;
import org.eclipse.wst.validation.internal.provisional.core.IValidationContext;

public class JSPELValidator extends org.eclipse.jst.jsp.core.internal.validation.JSPELValidator {

  @Override
  public void validate(IValidationContext helper, IReporter reporter) throws ValidationException  {
    if (WTPValidationUtil.needsWTPValidation(helper)) {
      super.validate(helper, reporter);
    }
  }
}
