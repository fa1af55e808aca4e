/*
 * Predicate that decides whether an artifact matches, given a relation name such as the constants
 * below and the related artifact.
 */
package com.m7.wide.project.artifact;

public interface IArtifactFilter
{
    public static String REFERENCE_REL = "reference"; //$NON-NLS-1$
    public static String REFERRER_REL = "referrer"; //$NON-NLS-1$
    public static String CHILDREN_REL = "children"; //$NON-NLS-1$

    public boolean match(IArtifact artifact, String relation, IArtifact refArtifact);
}
