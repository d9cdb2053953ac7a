// Stand-in for the host's com.intellij.openapi.actionSystem.AnActionEventCompat: builds an action event from a data context.
package com.intellij.openapi.actionSystem

object AnActionEventCompat {
  @JvmStatic
  fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
    AnActionEvent.createFromDataContext(place, presentation, dataContext)
}
