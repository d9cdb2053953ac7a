// Stand-in for the IDE's com.android.tools.idea.projectsystem.ClassFileFinderUtil.
package com.android.tools.idea.projectsystem

object ClassFileFinderUtil {
  /** The relative path of the class file of [fqcn] ("a.b.C$D" is "a/b/C$D.class"). */
  @JvmStatic
  fun getPathFromFqcn(fqcn: String): String = fqcn.replace('.', '/') + ".class"
}
