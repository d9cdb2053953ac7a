/*
 * Checks the row layout, starting selection and choice handling of ModelPickerPopupController,
 * built by the controller helper over fake feature flags and a fixed model list. Each test maps
 * the controller's rows to short strings with describe and compares them to an expected list, so a
 * change in grouping, order or row kinds shows as a list mismatch. All tests share the
 * application's ChatModelPicker instance, so settingsFolder points the config path at a new
 * temporary folder before each test and defaultModel puts the default chat model back after it.
 */
package com.android.studio.ml.bot.ui

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.defaultModelId
import com.android.studio.ml.bot.configuration.GeminiApiKeyServiceImpl
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.querybox.Divider
import com.android.studio.ml.bot.ui.compose.timeline.querybox.Header
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPickerDialogItem
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPickerDialogSelectableItem
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPickerPopupController
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ModelPickerRulesTest {
  /**
   * The first test's expected rows put this id first under the Gemini header; geminiPro is a
   * second model from the same provider.
   */
  private val geminiDefault = ModelId("google-aistudio", "default-model-id", "Gemini")
  private val geminiPro = ModelId("google-aistudio", "gemini-pro", "Gemini Pro")
  /**
   * A model from a second provider; its provider string is used as that group's header title.
   */
  private val local = ModelId("Local stand-in", "echo", "Echo")

  @BeforeEach
  fun settingsFolder() {
    // Points the IDE config path at a new temporary folder before every test.
    System.setProperty("idea.config.path", Files.createTempDirectory("ai-settings").toString())
  }

  /**
   * The third test changes the chat model through onItemChosen, and the picker instance outlives
   * the test, so it is reset here.
   */
  @AfterEach
  fun defaultModel() = ChatModelPicker.getInstance().setChatModel(defaultModelId)

  /**
   * Remote models are always reported off, and the other collaborators are the application's
   * services and a no-op onboard callback. active is the model that starts selected and is marked
   * in use.
   */
  private fun controller(
    bringYourOwnKey: Boolean,
    localModels: Boolean,
    active: ModelId?,
    models: List<ModelId> = listOf(local, geminiPro, geminiDefault),
  ): ModelPickerPopupController {
    // One scope serves both the controller and GeminiApiKeyServiceImpl.
    val scope = CoroutineScope(Dispatchers.Default)
    val flags =
      object : StudioBotFlags {
        override fun isBringYourOwnKeyEnabled() = bringYourOwnKey

        override fun isLocalModelsEnabled() = localModels

        override fun isRemoteModelsEnabled() = false
      }
    return ModelPickerPopupController(
      projectProvider = ProjectProvider.wrap(ProjectManager.getInstance().defaultProject),
      scope = scope,
      chatModelPicker = ChatModelPicker.getInstance(),
      studioBotFlags = flags,
      geminiApiKeyService = GeminiApiKeyServiceImpl(scope),
      authenticator = Authenticator.current(),
      defaultModelProvider = ModelProvider.defaultModelProvider(),
      onOnboardClick = {},
      models = models,
      activeModelId = active,
    )
  }

  /**
   * Headers become "header <title>", dividers "-", models their id plus " (in use)" when
   * isDefaultModel is set, and the action rows short labels. The when is the lambda's value and
   * has no else, so a new row type does not compile until it gets a label here.
   */
  private fun describe(rows: List<ModelPickerDialogItem>) =
    rows.map {
      when (it) {
        is Header -> "header ${it.title}"
        is Divider -> "-"
        is ModelPickerDialogSelectableItem.Model -> it.modelId.id + if (it.isDefaultModel) " (in use)" else ""
        is ModelPickerDialogSelectableItem.AddApiKey -> "add key"
        is ModelPickerDialogSelectableItem.ManageModelsKey -> "manage"
        is ModelPickerDialogSelectableItem.SetUpGemini -> "set up"
      }
    }

  @Test
  fun `Gemini's models come first, its default one on top, then each provider under its name, then the settings`() {
    // local is active, so echo, not Gemini's default, carries the in-use mark.
    val picker = controller(bringYourOwnKey = true, localModels = true, active = local)
    assertEquals(
      listOf(
        "header Gemini", "default-model-id", "add key", "gemini-pro", "-",
        "header Local stand-in", "echo (in use)", "-",
        "manage",
      ),
      describe(picker.rows),
    )
    // The model in use starts selected; headers and dividers are not selectable.
    assertEquals(local, (picker.selectedItem as ModelPickerDialogSelectableItem.Model).modelId)
    // The selectable rows are default-model-id, add key, gemini-pro, echo and manage; the two
    // headers and two dividers are skipped.
    assertEquals(5, picker.selectableItems.size)
  }

  @Test
  fun `without Gemini's default model the user is offered to set it up, and no key or settings rows without their flags`() {
    // bringYourOwnKey is off, so no add-key row appears; with local models on, set up stands where
    // the default model would be and manage ends the list.
    val withLocalModels = controller(bringYourOwnKey = false, localModels = true, active = null, models = listOf(geminiPro))
    assertEquals(listOf("header Gemini", "set up", "gemini-pro", "-", "manage"), describe(withLocalModels.rows))
    // With both flags off, manage and set up both go, leaving the header, the model and a divider.
    val without = controller(bringYourOwnKey = false, localModels = false, active = null, models = listOf(geminiPro))
    assertEquals(listOf("header Gemini", "gemini-pro", "-"), describe(without.rows))
  }

  @Test
  fun `choosing a model closes the popup and makes it the chat model`() {
    // With both flags off, no add-key or manage row is expected, so one step up from echo lands on
    // gemini-pro.
    val picker = controller(bringYourOwnKey = false, localModels = false, active = local)
    // Marked showing first so the test can see onItemChosen close it.
    picker.isDialogShowing = true
    // From the model in use (the last selectable row) up to Gemini Pro.
    picker.onSelectionMovedUp()
    picker.onItemChosen(picker.selectedItem!!)
    assertFalse(picker.isDialogShowing)
    // Read from the shared picker, which is why defaultModel resets it afterwards.
    assertEquals(geminiPro, ChatModelPicker.getInstance().userSelectedModel.value)
  }
}
