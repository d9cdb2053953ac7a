/*
 * Builds the settings UI for an API key and the model table, shown only while the current
 * provider's type is AI_STUDIO. update() loads the current provider's key into apiKeyProperty,
 * which is bound to the password field. The afterChange listener registered in setupUi writes each
 * edit back into the provider data and sets isApiKeySet. Pressing Enter with a non-blank key asks
 * the table panel to fetch models. The listener exists only after setupUi has run, so edits made
 * before that are not copied into the provider.
 */
package com.android.studio.ml.experimental.settings

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.SmlBundle.message
import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.studio.ml.templates.modelproviders.providerinfo.ModelInformationTablePanel
import com.android.studio.ml.templates.modelproviders.providerinfo.ModelProviderInfoConfiguration
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.InlineBanner
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import java.awt.BorderLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JPanel
import kotlin.Result

@StabilityInferred(parameters = 0)
class AIStudioProviderInfoPanel(
  supportedProviderType: ProviderType,
  private val getCurrentProvider: () -> ProviderDetails?,
  private val fetchModels: suspend (provider: ProviderDetails) -> Result<List<ModelDetails>>
) : ModelProviderInfoConfiguration(supportedProviderType) {

  internal val geminiApiKeyField = JBPasswordField()
  private val apiKeyProperty = AtomicProperty("")
  internal val isProviderSettingVisible = AtomicBooleanProperty(false)
  internal val isApiKeySet = AtomicBooleanProperty(false)

  /**
   * Enter starts a fetch only for a non-blank key, but the key event is consumed either way so it
   * goes no further.
   */
  private val enterKeyListener = object : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) {
      if (e.keyCode == KeyEvent.VK_ENTER) {
        if (apiKeyProperty.get().isNotBlank()) {
          modelInformationTablePanel.fetchLatestModels(getCurrentProvider)
        }
        e.consume()
      }
    }
  }

  internal val modelInformationTablePanel: ModelInformationTablePanel

  /**
   * The table panel shares the visibility and key-set flags, so it shows and enables itself in
   * step with this panel.
   */
  init {
    modelInformationTablePanel = ModelInformationTablePanel(
      isProviderSettingVisible = isProviderSettingVisible,
      isApiReadyProperty = isApiKeySet,
      fetchModels = fetchModels
    )
    geminiApiKeyField.addKeyListener(enterKeyListener)
  }

  override fun setupUi(builder: Panel) {
    // Each key change, including the set done in update(), lands here. A blank key also empties
    // the provider's model list and redraws the table, so models fetched with an earlier key are
    // not kept.
    apiKeyProperty.afterChange { text ->
      getCurrentProvider()?.let { provider ->
        (provider.providerData as? AIStudioProviderData)?.apiKey = text
        isApiKeySet.set(text.isNotBlank())
        if (text.isBlank()) {
          provider.modelList = emptyList()
          modelInformationTablePanel.updateUi(provider)
        }
      }
    }

    builder.row {
      val panel = JPanel(BorderLayout(15, 0))
      panel.add(InlineBanner(message("sml.studiobot.settings.modelProviders.aistudio.info"), EditorNotificationPanel.Status.Info)
                  .showCloseButton(false)
                  .addAction(message("sml.studiobot.settings.modelProviders.aistudio.info.link")) {
                    BrowserUtil.browse("https://ai.google.dev/gemini-api/terms#paid-services")
                  })
      cell(panel)
    }.bottomGap(BottomGap.MEDIUM)
      .visibleIf(isProviderSettingVisible)

    builder.row(message("sml.studiobot.settings.modelProviders.addModelProvider.apikey.title")) {
      cell(geminiApiKeyField)
        .columns(36)
        .comment(message("sml.studiobot.settings.chat.bringYourOwnKey.comment"))
        .bindText(apiKeyProperty)
    }.visibleIf(isProviderSettingVisible)

    // The table rows are added after the key row, so they appear below it.
    modelInformationTablePanel.setupUi(builder, getCurrentProvider)
  }

  override fun update() {
    getCurrentProvider()?.let { currentProvider ->
      isProviderSettingVisible.set(currentProvider.providerType == ProviderType.AI_STUDIO)
      if (!canHandleProviderType(currentProvider.providerType)) return

      // Provider data of another type, or none, gives an empty key, which marks the key as unset.
      apiKeyProperty.set((currentProvider.providerData as? AIStudioProviderData)?.apiKey ?: "")
      modelInformationTablePanel.updateUi(currentProvider)
    }
  }
}
