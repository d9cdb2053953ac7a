package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.studio.ml.bot.agents.AgentSettingsService
import com.android.studio.ml.bot.ui.compose.timeline.BaseSelectableListController
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListController

/** A row of the agent options popup. */
sealed interface AgentOptionsDialogItem

/** The popup's title row. */
object MainHeader : AgentOptionsDialogItem

/** A row of the agent options popup that the user can select and choose. */
sealed class AgentOptionsDialogSelectableItem(selected: Boolean = false) :
  SelectableListController.Item(selected), AgentOptionsDialogItem {
  /** Whether the agent's edits are applied without asking. */
  class AutoApproveToggle : AgentOptionsDialogSelectableItem()
}

/** The agent options popup of the query box: shown or not, its rows, and the settings they change. */
class AgentOptionsDialogController(service: AgentSettingsService) :
  BaseSelectableListController<AgentOptionsDialogSelectableItem>() {
  val agentSettings: AgentSettingsService = service

  private var dialogShowing by mutableStateOf(false)

  val rows: List<AgentOptionsDialogItem> = listOf(MainHeader, AgentOptionsDialogSelectableItem.AutoApproveToggle())

  override val selectableItems: List<AgentOptionsDialogSelectableItem>
    get() = rows.filterIsInstance<AgentOptionsDialogSelectableItem>()

  fun isDialogShowing(): Boolean = dialogShowing

  fun toggleDialog() {
    dialogShowing = !dialogShowing
  }

  fun hideDialog() {
    dialogShowing = false
  }

  fun onAutoApproveToggled(item: AgentOptionsDialogSelectableItem.AutoApproveToggle, checked: Boolean) {
    onItemSelected(item)
    agentSettings.setAutoApproveEnabled(checked)
  }

  override fun onItemChosen(chosenItem: AgentOptionsDialogSelectableItem) {
    when (chosenItem) {
      is AgentOptionsDialogSelectableItem.AutoApproveToggle ->
        onAutoApproveToggled(chosenItem, !agentSettings.isAutoApproveEnabled().value)
    }
  }
}
