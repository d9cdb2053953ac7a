/*
 * Builds the row list for a model picker dialog and acts on the row the user picks. Models are
 * grouped by group name, or by provider name when there is none; the "google-aistudio" group comes
 * first, with set-up entries that depend on flags, sign-in and API key state. The rows are
 * computed once, at construction, so later changes to those inputs do not rebuild them. Visibility
 * lives in Compose state, so composables that read isDialogShowing recompose when it changes, and
 * onItemChosen hides the dialog before acting on the choice.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.runtime.mutableStateOf
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.BaseSelectableListController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPickerDialogSelectableItem.AddApiKey
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPickerDialogSelectableItem.ManageModelsKey
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPickerDialogSelectableItem.Model
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPickerDialogSelectableItem.SetUpGemini
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.templates.modelproviders.ModelProviderConfigurable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.ShowSettingsUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Controller that handles the state and actions for the model picker dialog. */
class ModelPickerPopupController(
  val projectProvider: ProjectProvider,
  val scope: CoroutineScope,
  val chatModelPicker: ChatModelPicker,
  val studioBotFlags: StudioBotFlags,
  val geminiApiKeyService: GeminiApiKeyService,
  private val authenticator: Authenticator,
  private val defaultModelProvider: ModelProvider,
  private val onOnboardClick: (ModelOnboarder) -> Unit,
  models: List<ModelId>,
  activeModelId: ModelId?,
) : BaseSelectableListController<ModelPickerDialogSelectableItem>() {

  /**
   * Backing Compose state for isDialogShowing; the property only wraps its value.
   */
  private val dialogShowingState = mutableStateOf(false)
  var isDialogShowing: Boolean
    get() = dialogShowingState.value
    set(value) {
      dialogShowingState.value = value
    }

  /** Creates a list of rows to be displayed in the dialog. */
  val rows: List<ModelPickerDialogItem> = buildList {
    // groupBy keeps first-seen order, so models [a(provider X), b(group G), c(provider X)] give
    // X=[a, c], G=[b], and sections appear in that order.
    val providerToModelMap = models.groupBy { model -> model.groupName ?: model.providerName }
    // Consolidate all model entries
    // that belongs to gemini provider ("google-aistudio") to the same section
    val geminiModelProviderRows = buildList {
      val geminiModels = providerToModelMap["google-aistudio"]
      // Default Gemini model, or a set-up entry when it is missing
      if (geminiModels?.any { model -> model.id == "default-model-id" } == true) {
        val defaultModel = geminiModels.first{ it.id == "default-model-id" }
        add(
          Model(
            modelId = defaultModel,
            isDefaultModel = defaultModel == activeModelId,
            isSelected = defaultModel == activeModelId,
          )
        )
      } else if (studioBotFlags.isLocalModelsEnabled) {
        add(SetUpGemini(isSignedIn = authenticator.isAuthorized))
      }
      if (studioBotFlags.isBringYourOwnKeyEnabled) {
        // The key state is read only here, during construction, so adding a key later leaves the
        // AddApiKey row in place.
        val hasApiKey = geminiApiKeyService.hasGeminiApiKey.value
        if (!hasApiKey) {
          add(AddApiKey)
        }
      }
      // The remaining Gemini models follow the default, in their input order.
      if (geminiModels != null) {
        addAll(
          geminiModels
            // Filters out the default model.
            .filterNot { model -> model.id == "default-model-id" }
            .map { model ->
              Model(modelId = model, isDefaultModel = model == activeModelId, isSelected = model == activeModelId)
            }
        )
      }
    }
    // The Gemini header and divider appear only when the section has rows. With BYOK enabled, no
    // key and no Gemini models, the section is just header, AddApiKey and divider.
    if (geminiModelProviderRows.isNotEmpty()) {
      add(Header(title = SmlBundle.message("sml.studiobot.timeline.query.modelPicker.geminiHeader")))
      addAll(geminiModelProviderRows)
      add(Divider)
    }
    // Display the models of the other providers
    providerToModelMap
      .filterKeys { key -> key != "google-aistudio" }
      .forEach { (providerName, models) ->
        add(Header(title = providerName))
        addAll(
          models.map { model ->
            Model(modelId = model, isDefaultModel = model == activeModelId, isSelected = model == activeModelId)
          }
        )
        add(Divider)
      }
    // The manage entry is always last, after every divider.
    if (studioBotFlags.isLocalModelsEnabled || studioBotFlags.isRemoteModelsEnabled) {
      add(ManageModelsKey)
    }
  }

  /**
   * Recomputed on each access by filtering rows, so headers and dividers are skipped while row
   * order is kept.
   */
  override val selectableItems: List<ModelPickerDialogSelectableItem>
    get() = rows.filterIsInstance<ModelPickerDialogSelectableItem>()

  /** Hides the dialog and handles the chosen item. */
  override fun onItemChosen(chosenItem: ModelPickerDialogSelectableItem) {
    // Hide the dialog.
    isDialogShowing = false
    when (chosenItem) {
      is Model -> {
        chatModelPicker.setChatModel(chosenItem.modelId)
      }
      is AddApiKey -> {
        // The settings dialog is opened on the EDT through the controller's scope rather than
        // directly in this call.
        scope.launch(Dispatchers.EDT) {
          ShowSettingsUtil.getInstance().showSettingsDialog(projectProvider.project, ModelProviderConfigurable::class.java)
        }
      }
      is ManageModelsKey -> {
        scope.launch(Dispatchers.EDT) {
          ShowSettingsUtil.getInstance()
            .showSettingsDialog(projectProvider.project, ModelProviderConfigurable::class.java)
        }
      }
      is SetUpGemini -> {
        // A signed-in user goes to onboarding for the default provider. Otherwise login is
        // launched in the scope, and this controller does not react to its result.
        if (authenticator.isAuthorized) {
          // Signed in, but not yet provisioned
          onOnboardClick(defaultModelProvider.onboarder)
        } else {
          scope.launch {
            authenticator.logIn()
          }
        }
      }
    }
  }
}
