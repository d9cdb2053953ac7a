// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.DecorativeElement: a toolbar element that
// only shows something and does nothing.
package com.intellij.openapi.actionSystem

open class DecorativeElement : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}
