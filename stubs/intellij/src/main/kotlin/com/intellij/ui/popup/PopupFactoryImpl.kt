// Stand-in for the IntelliJ Platform's com.intellij.ui.popup.PopupFactoryImpl: here only its action group popup, the
// group's actions (updated when it opens; hidden ones left out, disabled ones greyed) as a list; choosing one performs it.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.popup.list.ListPopupImpl
import javax.swing.Icon

class PopupFactoryImpl {
  /** One row of an action popup: the action with its presentation when the popup opened. */
  class ActionItem(val action: AnAction, val text: String?, val icon: Icon?, val isEnabled: Boolean, val isSeparatorAbove: Boolean)

  open class ActionGroupPopup(
    parentPopup: JBPopup?,
    title: String?,
    actionGroup: ActionGroup,
    private val dataContext: DataContext,
    private val actionPlace: String,
    private val presentationFactory: PresentationFactory,
    options: ActionPopupOptions,
    disposeCallback: Runnable?,
  ) : ListPopupImpl(title) {
    override val values: List<Any> = buildList {
      var separatorAbove = false
      for (action in actionGroup.getChildren(null)) {
        if (action is Separator) {
          separatorAbove = true
          continue
        }
        val presentation = presentationFactory.getPresentation(action)
        action.update(AnActionEvent.createFromDataContext(actionPlace, presentation, dataContext))
        if (!presentation.isVisible || (!presentation.isEnabled && !options.showDisabledActions)) continue
        add(ActionItem(action, presentation.text, presentation.icon, presentation.isEnabled, separatorAbove && isNotEmpty()))
        separatorAbove = false
      }
    }

    override fun getTextFor(value: Any?): String? = (value as? ActionItem)?.text

    override fun getIconFor(value: Any?): Icon? = (value as? ActionItem)?.icon

    override fun isSelectable(value: Any?): Boolean = (value as? ActionItem)?.isEnabled == true

    override fun hasSeparatorAbove(value: Any?): Boolean = (value as? ActionItem)?.isSeparatorAbove == true

    override fun onChosen(value: Any) {
      val action = (value as ActionItem).action
      action.actionPerformed(AnActionEvent.createFromDataContext(actionPlace, presentationFactory.getPresentation(action), dataContext))
    }
  }
}
