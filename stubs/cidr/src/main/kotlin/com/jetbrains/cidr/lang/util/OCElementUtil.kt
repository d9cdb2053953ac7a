// Stand-in for CIDR's com.jetbrains.cidr.lang.util.OCElementUtil: where an element produced by a macro expansion
// lies in the macro call (this host does not expand macros, so no element comes from one).
package com.jetbrains.cidr.lang.util

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.psi.OCMacroCall

object OCElementUtil {
  class MacroCallRange(val macroCall: OCMacroCall)

  @JvmStatic
  fun getRangeInMacroCall(element: PsiElement): MacroCallRange? = null
}
