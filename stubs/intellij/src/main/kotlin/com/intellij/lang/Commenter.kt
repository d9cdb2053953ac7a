// Stand-in for the IntelliJ Platform's com.intellij.lang.Commenter (extension `lang.commenter`): how a language's
// comments are written.
package com.intellij.lang

interface Commenter {
  fun getLineCommentPrefix(): String?

  fun getBlockCommentPrefix(): String?

  fun getBlockCommentSuffix(): String?

  fun getCommentedBlockCommentPrefix(): String?

  fun getCommentedBlockCommentSuffix(): String?
}
