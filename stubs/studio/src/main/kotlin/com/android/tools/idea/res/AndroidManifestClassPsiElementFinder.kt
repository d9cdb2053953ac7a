// Stand-in for the IDE's com.android.tools.idea.res.AndroidManifestClassPsiElementFinder: finds the Manifest classes
// of a project's modules (this host builds no light classes).
package com.android.tools.idea.res

import com.intellij.openapi.project.Project

class AndroidManifestClassPsiElementFinder private constructor(val project: Project) {
  companion object {
    @JvmStatic fun getInstance(project: Project): AndroidManifestClassPsiElementFinder = AndroidManifestClassPsiElementFinder(project)
  }
}
