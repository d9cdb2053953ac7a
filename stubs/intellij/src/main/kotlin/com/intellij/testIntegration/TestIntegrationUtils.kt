// Stand-in for the IntelliJ Platform's com.intellij.testIntegration.TestIntegrationUtils: the methods of a class that
// tests can cover (not constructors or private ones), with those of its superclasses when asked.
package com.intellij.testIntegration

import com.intellij.psi.PsiClass
import com.intellij.refactoring.util.classMembers.MemberInfo

object TestIntegrationUtils {
  @JvmStatic fun extractClassMethods(clazz: PsiClass, includeInherited: Boolean): List<MemberInfo> =
    (if (includeInherited) clazz.allMethods else clazz.methods)
      .filter { !it.isConstructor && !it.text.trimStart().startsWith("private ") }
      .map { MemberInfo(it) }
}
