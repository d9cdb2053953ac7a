// Stand-in for the IntelliJ Platform's com.intellij.refactoring.util.classMembers.MemberInfo: a class member offered
// in a member table, checked or not; a method is shown as `name(parameter types): return type`.
package com.intellij.refactoring.util.classMembers

import com.intellij.psi.PsiMethod

class MemberInfo(val member: PsiMethod) {
  var isChecked: Boolean = false

  val displayName: String
    get() = member.name + member.parameterList.parameters.joinToString(", ", "(", ")") { it.type.presentableText } +
      (member.returnType?.let { ": ${it.presentableText}" } ?: "")
}
