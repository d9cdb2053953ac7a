/*
 * Defines a token type that reports itself applicable only to the AsfpProjectSystem project
 * system.
 */
package com.android.tools.asfp.projectSystem

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.Token

interface AsfpToken : Token {
  override fun isApplicable(projectSystem: AndroidProjectSystem): Boolean = projectSystem is AsfpProjectSystem
}
