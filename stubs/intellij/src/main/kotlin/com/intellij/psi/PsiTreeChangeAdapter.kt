// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiTreeChangeAdapter: a PSI change listener that ignores every
// change it does not override.
package com.intellij.psi

abstract class PsiTreeChangeAdapter : PsiTreeChangeListener {
  override fun beforeChildrenChange(event: PsiTreeChangeEvent) {}
  override fun childAdded(event: PsiTreeChangeEvent) {}
  override fun childRemoved(event: PsiTreeChangeEvent) {}
  override fun childReplaced(event: PsiTreeChangeEvent) {}
  override fun childrenChanged(event: PsiTreeChangeEvent) {}
  override fun childMoved(event: PsiTreeChangeEvent) {}
  override fun propertyChanged(event: PsiTreeChangeEvent) {}
}
