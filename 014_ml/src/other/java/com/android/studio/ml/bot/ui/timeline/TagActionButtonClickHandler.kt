package com.android.studio.ml.bot.ui.timeline

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import java.awt.event.MouseEvent

/**
 * A convenience class to process [MouseEvent]s originating on our tag buttons.
 *
 * @param anAction the action to perform when a mouse click occurs
 */
internal class TagActionButtonClickHandler(private val anAction: ActionsPanel.TagAction) : (MouseEvent) -> Unit {
  override fun invoke(mouseEvent: MouseEvent) {
    // Performs the action with the usual callbacks, only if its delegate is enabled for this event
    val dataContext = DataManager.getInstance().getDataContext(mouseEvent.component)
    // The data context comes from the clicked component, so the action sees that component's data.
    val actionEvent = AnActionEvent.createFromInputEvent(mouseEvent, "StudioBotFollowUpActions", null, dataContext, false, false)
    // Enablement is checked on the delegate; a click while it is disabled is ignored without
    // feedback.
    if (anAction.delegate.isEnabled(actionEvent)) {
      ActionUtil.performDumbAwareWithCallbacks(anAction, actionEvent) { anAction.actionPerformed(actionEvent) }
    }
  }
}
