/*
 * Contract for a viewer that reports visibility, shows itself and selects an artifact.
 */
package com.m7.wide.project.artifact;

public interface IArtifactDependencyViewer
{
    public boolean isVisible();
    public void setVisible();
    public void select(IArtifact artifact);
}
