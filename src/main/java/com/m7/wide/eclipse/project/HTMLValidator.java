/*
 * Runs the standard WTP HTML validation only when WTPValidationUtil.needsWTPValidation accepts the
 * validation context; otherwise it reports nothing.
 */
package com.m7.wide.eclipse.project;

import org.eclipse.wst.validation.internal.provisional.core.IReporter;
import org.eclipse.wst.validation.internal.provisional.core.IValidationContext;

public class HTMLValidator extends org.eclipse.wst.html.internal.validation.HTMLValidator {

  @Override
  public void validate(IValidationContext helper, IReporter reporter) {
    if (WTPValidationUtil.needsWTPValidation(helper)) {
      super.validate(helper, reporter);  
    }
  }
}
