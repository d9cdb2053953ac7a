/*
 * Holds a Git repository choice as an optional URL and branch.
 */
package com.android.tools.asfp.wizard.projectimport.model

internal data class CogGitRepo(
  val url: String?,
  val branch: String?,
)
