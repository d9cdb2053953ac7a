// Stand-in for the IntelliJ Platform's com.intellij.psi.util.PsiModificationTracker: the PSI's change count, as a
// cached value's dependency. This host builds new PSI for each change of a file's text, so a value cached on a PSI
// element stays right for that element's life.
package com.intellij.psi.util

interface PsiModificationTracker {
  companion object {
    /** The dependency on any change of the project's PSI. */
    @JvmField
    val MODIFICATION_COUNT: Any = com.intellij.openapi.util.Key.create<Any>("MODIFICATION_COUNT")
  }
}
