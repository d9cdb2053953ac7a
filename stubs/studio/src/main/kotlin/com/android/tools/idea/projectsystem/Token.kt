// Stand-in for the IDE's com.android.tools.idea.projectsystem.Token: a project system's part of an IDE feature.
package com.android.tools.idea.projectsystem

interface Token {
  fun isApplicable(projectSystem: AndroidProjectSystem): Boolean
}
