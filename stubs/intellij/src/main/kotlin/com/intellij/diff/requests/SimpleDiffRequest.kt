// Stand-in for the IntelliJ Platform's com.intellij.diff.requests.SimpleDiffRequest: two texts to compare, with
// titles; options ride on it as user data (see DiffUserDataKeysEx).
package com.intellij.diff.requests

import com.intellij.diff.contents.DocumentContent

open class SimpleDiffRequest(
  val title: String?,
  val content1: DocumentContent,
  val content2: DocumentContent,
  val title1: String?,
  val title2: String?,
) : DiffRequest() {
  /** Both sides, left first. */
  val contents: List<DocumentContent> get() = listOf(content1, content2)
}
