// Stand-in for the IntelliJ Platform's com.intellij.ide.IconProvider (extension `iconProvider`): the icon of a PSI
// element, or null to leave it to the others.
package com.intellij.ide

import com.intellij.psi.PsiElement
import javax.swing.Icon

abstract class IconProvider {
  abstract fun getIcon(element: PsiElement, flags: Int): Icon?
}
