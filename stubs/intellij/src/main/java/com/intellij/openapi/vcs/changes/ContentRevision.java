// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.ContentRevision: a file's text at one revision.
// In Java, so that Kotlin callers read its members as properties and implementations override the getters.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;

public interface ContentRevision {
  /** The text, or null when the file has none at this revision. */
  String getContent();

  FilePath getFile();

  /** The revision's name, as patches write it beside the path ("current" for the file on disk). */
  default String getRevisionNumber() { return "current"; }
}
