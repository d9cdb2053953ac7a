/*
 * Backs the model picker dialog. It builds the row list once from the models, the feature flags
 * and the API key state, and it exposes the selectable rows to the base list controller. When a
 * row is chosen, it hides the dialog and then either switches the chat model or opens the
 * settings.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.bot.configuration.StudioBotConfigurable
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.BaseSelectableListController
import com.intellij.openapi.options.ShowSettingsUtil
import kotlinx.coroutines.CoroutineScope

class ModelPickerDialogController(
  val projectProvider: ProjectProvider,
  val scope: CoroutineScope,
  val chatModelPicker: ChatModelPicker,
  val studioBotFlags: StudioBotFlags,
  val geminiApiKeyService: GeminiApiKeyService,
  models: List<ModelId>,
  activeModelId: ModelId?,
) : BaseSelectableListController<ModelPickerDialogSelectableItem>() {
  /**
   * Compose state, so composables that read it recompose when it changes.
   */
  var isDialogShowing: Boolean by mutableStateOf(false)

  /**
   * Built once at construction, so later changes to the flags or the API key do not alter the
   * rows.
   */
  val rows: List<ModelPickerDialogItem> =
    buildList<ModelPickerDialogItem> {
      add(Header)

      if (studioBotFlags.isBringYourOwnKeyEnabled) {
        // Offer to add an API key when none is configured yet
        if (!geminiApiKeyService.hasGeminiApiKey.value) {
          add(ModelPickerDialogSelectableItem.AddApiKeyItem(false))
        }
      }
      // sortedBy is stable, so google-aistudio models move to the front and the rest keep their
      // order; for example [a, b(google-aistudio), c] becomes [b, a, c].
      addAll(
        models
          .map { modelId -> ModelPickerDialogSelectableItem.ModelItem(modelId, modelId == activeModelId, false) }
          .sortedBy { if (it.modelId.providerName == "google-aistudio") 0 else 1 }
      )
    }

  /**
   * Gives the base controller only the selectable rows.
   */
  override fun getSelectableItems(): List<ModelPickerDialogSelectableItem> =
    rows.filterIsInstance<ModelPickerDialogSelectableItem>()

  override fun onItemChosen(chosenItem: ModelPickerDialogSelectableItem) {
    isDialogShowing = false
    // Choosing any other selectable item only closes the dialog.
    when (chosenItem) {
      is ModelPickerDialogSelectableItem.ModelItem -> chatModelPicker.setChatModel(chosenItem.modelId)
      is ModelPickerDialogSelectableItem.AddApiKeyItem -> ShowSettingsUtil.getInstance().showSettingsDialog(projectProvider.project, StudioBotConfigurable::class.java)
    }
  }
}
