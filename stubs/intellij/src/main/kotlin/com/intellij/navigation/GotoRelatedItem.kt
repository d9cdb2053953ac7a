// Stand-in for the IntelliJ Platform's com.intellij.navigation.GotoRelatedItem: an element that a marker leads to.
package com.intellij.navigation

import com.intellij.psi.PsiElement

open class GotoRelatedItem(val element: PsiElement?)
