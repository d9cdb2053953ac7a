package com.android.studio.ml.templates.modelproviders.providerinfo

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.templates.modelproviders.ModelEnabledColumn
import com.android.studio.ml.templates.modelproviders.ModelIdentifierColumn
import com.android.studio.ml.templates.modelproviders.ModelNameColumn
import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.ListTableModel
import javax.swing.JLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * The models of the selected provider, with "Fetch models" (enabled once [isApiReadyProperty] holds) replacing them by
 * what [fetchModels] gets from the provider; a failed fetch is shown under the button. Shown while
 * [isProviderSettingVisible] holds.
 */
class ModelInformationTablePanel(
  private val isProviderSettingVisible: AtomicBooleanProperty,
  private val isApiReadyProperty: AtomicBooleanProperty,
  private val fetchModels: suspend (provider: ProviderDetails) -> Result<List<ModelDetails>>,
) {
  private val models = ListTableModel<ModelDetails>(arrayOf(ModelNameColumn(), ModelIdentifierColumn(), ModelEnabledColumn()), emptyList(), 0)
  private val fetchError = JLabel()

  fun setupUi(builder: Panel, getCurrentProvider: () -> ProviderDetails?) {
    builder.row(SmlBundle.message("sml.studiobot.settings.modelProviders.modelinfo.models.title")) {
      button(SmlBundle.message("sml.studiobot.settings.modelProviders.modelinfo.models.fetch.button")) { fetchLatestModels(getCurrentProvider) }
        .enabledIf(isApiReadyProperty)
      cell(fetchError)
    }.visibleIf(isProviderSettingVisible)
    builder.row { cell(JBTable(models)).align(Align.FILL) }.visibleIf(isProviderSettingVisible)
  }

  fun updateUi(provider: ProviderDetails) {
    models.items = provider.modelList
    fetchError.text = ""
  }

  fun fetchLatestModels(getCurrentProvider: () -> ProviderDetails?) {
    val provider = getCurrentProvider() ?: return
    // The provider answers off the UI thread; its answer is shown while the settings dialog is open, if it is still the
    // selected provider.
    ApplicationManager.getApplication().executeOnPooledThread {
      val result = runBlocking(Dispatchers.IO) { fetchModels(provider) }
      ApplicationManager.getApplication().invokeLater({
        result
          .onSuccess {
            provider.modelList = it
            provider.lastUpdatedTimestamp = System.currentTimeMillis()
            if (getCurrentProvider() === provider) updateUi(provider)
          }
          .onFailure { if (getCurrentProvider() === provider) fetchError.text = it.message }
      }, ModalityState.stateForComponent(fetchError))
    }
  }
}
