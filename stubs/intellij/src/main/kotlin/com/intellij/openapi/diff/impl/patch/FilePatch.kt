// Stand-in for the IntelliJ Platform's com.intellij.openapi.diff.impl.patch.FilePatch: one file's part of a patch.
package com.intellij.openapi.diff.impl.patch

abstract class FilePatch {
  /** The paths before and after, relative to the patch's base folder; null for an added (before) or deleted file. */
  var beforeName: String? = null
  var afterName: String? = null

  /** The revisions the sides come from, written beside the paths; null writes none. */
  var beforeVersionId: String? = null
  var afterVersionId: String? = null

  val isNewFile: Boolean
    get() = beforeName == null

  val isDeletedFile: Boolean
    get() = afterName == null
}
