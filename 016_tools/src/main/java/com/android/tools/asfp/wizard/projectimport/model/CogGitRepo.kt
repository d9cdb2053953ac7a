/*
 * Holds a Git repository URL and branch, both of which may be null.
 */
package com.android.tools.asfp.wizard.projectimport.model

data class CogGitRepo(
  val url: String?,
  val branch: String?
)
