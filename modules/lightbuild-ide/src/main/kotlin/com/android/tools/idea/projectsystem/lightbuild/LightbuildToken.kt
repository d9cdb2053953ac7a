package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.Token

/** Lightbuild's part of an IDE feature: applies to Lightbuild projects. */
interface LightbuildToken : Token {
  override fun isApplicable(projectSystem: AndroidProjectSystem): Boolean = projectSystem is LightbuildProjectSystem
}
