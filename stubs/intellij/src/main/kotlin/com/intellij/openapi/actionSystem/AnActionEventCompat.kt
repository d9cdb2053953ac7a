// Stand-in for the host's com.intellij.openapi.actionSystem.AnActionEventCompat: builds an action event from a data context.
package com.intellij.openapi.actionSystem

object AnActionEventCompat {
  @JvmStatic
  fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
    AnActionEvent.createFromDataContext(place, presentation, dataContext)

  /** An event for [action] (with its template presentation) from [dataContext]. */
  @JvmStatic
  fun createFromAnAction(action: AnAction, event: java.awt.event.InputEvent?, place: String, dataContext: DataContext): AnActionEvent =
    AnActionEvent.createFromDataContext(place, action.templatePresentation, dataContext)
}
