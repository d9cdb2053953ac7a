// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.ByteBackedContentRevision: a revision whose
// content can be read as bytes (binary files). In Java, as ContentRevision.
package com.intellij.openapi.vcs.changes;

public interface ByteBackedContentRevision extends ContentRevision {
  byte[] getContentAsBytes();
}
