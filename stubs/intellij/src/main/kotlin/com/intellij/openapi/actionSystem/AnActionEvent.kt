// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.AnActionEvent.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.event.InputEvent

/** One invocation of an action: where ([place]), with what data ([dataContext]), shown how ([presentation]). */
class AnActionEvent(
  val inputEvent: InputEvent?,
  val dataContext: DataContext,
  val place: String,
  val presentation: Presentation,
  val actionManager: ActionManager,
  val modifiers: Int,
) {
  val project: Project?
    get() = getData(CommonDataKeys.PROJECT)

  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)

  fun <T : Any> getRequiredData(key: DataKey<T>): T = getData(key) ?: throw IllegalStateException("No ${key.name} in $place")

  companion object {
    // This stub ignores uiKind and always sets modifiers to 0, whereas the platform takes the
    // modifiers from event when one is given.
    @JvmStatic
    fun createEvent(dataContext: DataContext, presentation: Presentation?, place: String, uiKind: ActionUiKind, event: InputEvent?): AnActionEvent =
      AnActionEvent(event, dataContext, place, presentation ?: Presentation(), ActionManager.getInstance(), 0)

    @JvmStatic
    fun createEvent(action: AnAction, dataContext: DataContext, presentation: Presentation?, place: String, uiKind: ActionUiKind, event: InputEvent?): AnActionEvent =
      createEvent(dataContext, presentation, place, uiKind, event)

    @JvmStatic
    fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
      AnActionEvent(null, dataContext, place, presentation ?: Presentation(), ActionManager.getInstance(), 0)
  }
}
