// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiTreeChangeListener: told of PSI changes.
package com.intellij.psi

interface PsiTreeChangeListener {
  fun beforeChildrenChange(event: PsiTreeChangeEvent)
  fun childAdded(event: PsiTreeChangeEvent)
  fun childRemoved(event: PsiTreeChangeEvent)
  fun childReplaced(event: PsiTreeChangeEvent)
  fun childrenChanged(event: PsiTreeChangeEvent)
  fun childMoved(event: PsiTreeChangeEvent)
  fun propertyChanged(event: PsiTreeChangeEvent)
}
