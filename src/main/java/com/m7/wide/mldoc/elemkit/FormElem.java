package com.m7.wide.mldoc.elemkit;

/**
 * Declares no members; classes implement it only as a type marker.
 */
public interface FormElem
{
// niceties
// todo: confirmation option before submitting form:
// todo:   popupConfirm="Programmed confirmation message"
// todo:   popupConfirm="true" (default confirmation message)
// todo:   popupConfirm="bindingToTextVar" (dynamically generated confirmation message)
// todo: popupValidationFailure="programmed message to use for alert pop for validation failure"
}
