/*
 * Marks a file artifact as a root artifact and adds no methods of its own.
 */
package com.m7.wide.project.artifact;

public interface IRootArtifact extends IFileArtifact {
}
