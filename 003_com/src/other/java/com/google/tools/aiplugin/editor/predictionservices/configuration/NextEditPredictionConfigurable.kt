package com.google.tools.aiplugin.editor.predictionservices.configuration

import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.ModelInfo
import com.android.studio.ml.bot.StudioBotFlags
import com.google.tools.aiplugin.editor.predictionservices.PredictionServicesBundle
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindIntValue
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.builder.toNullableProperty
import com.intellij.util.ui.JBUI

import java.awt.Component
import java.awt.event.ItemEvent

import javax.swing.DefaultComboBoxModel
import javax.swing.JList

/** Configurable for next edit prediction settings. */
class NextEditPredictionConfigurable : ConfigurableContributor {
  override fun getContributionComponents(project: Project): List<ConfigurableContributor.ConfigurableContributorComponent> =
    listOf(SectionComponent())

  private class SectionComponent : ConfigurableContributor.SectionConfigurableContributorComponent {
    override val title = PredictionServicesBundle.message("prediction.services.settings.title")
    override var isCollapsible = false

    // Shown only when the feature flag is on and the invoker is the Studio Bot settings page.
    override fun isVisible(invoker: ConfigurableContributor.Invoker) =
      StudioBotFlags.instance.isNextPredictionEnabled &&
      invoker == ConfigurableContributor.Invoker.STUDIO_BOT_SETTINGS

    override fun setupUi(builder: Panel) {
      val settings = NextEditPredictionSettings.instance

      // Models of every currently available provider
      val comboItems = mutableListOf<ModelInfo>()
      // Only providers in the Available state contribute models. If none are available, the list
      // is empty and the combo box has no items.
      ChatModelManager.instance.availableModels.value.values
        .mapNotNull { it as? ChatModelProviderState.Available }
        .flatMap { it.configs }
        .map { ModelInfo.getInfo(it) }
        .sortedBy { it.displayName }
        .forEach { comboItems.add(it) }
      // Built once per setupUi call, so models that become available later appear only after the
      // panel is rebuilt.
      val modelItems = DefaultComboBoxModel(comboItems.toTypedArray())
      // Assigned in the first row and read by enabledIf at the end, so the enable row must be
      // built before the debug rows.
      lateinit var enabledCheckBox: Cell<JBCheckBox>

      builder.apply {
        row {
          enabledCheckBox = checkBox(PredictionServicesBundle.message("prediction.services.settings.enable.title"))
            .bindSelected(settings::enabled)
        }
        if (StudioBotFlags.instance.isNextPredictionDebugSettingsEnabled) {
          // debug settings, enabled only while the feature checkbox is selected
          indent {
            row(PredictionServicesBundle.message("prediction.services.settings.model.title")) {
              comboBox(modelItems, MODEL_RENDERER)
                .bindItem(
                  MutableProperty(
                    { settings.modelId?.let { comboItems.find { item -> item.modelId == it } } },
                    { settings.modelId = it?.modelId }
                  )
                )
                .applyToComponent {
                  addItemListener {
                    val item = it.item
                    // When a SectionHeader gets selected, move to the next item, or to the
                    // previous one if the header is last, so a header never stays selected. A
                    // header that is the only item stays selected.
                    if (it.stateChange == ItemEvent.SELECTED && item is SectionHeader) {
                      val idx = selectedIndex
                      if (idx < itemCount - 1) {
                        selectedIndex = idx + 1
                      } else if (idx > 0) {
                        selectedIndex = idx - 1
                      }
                    }
                  }
                }
            }
            row(PredictionServicesBundle.message("prediction.services.settings.policy.title")) {
              comboBox(ControlCreator.AggregationPolicy.entries.toList(), ControlCreator.AggregationPolicy.LIST_CELL_RENDERER)
                .bindItem(settings::aggregationPolicy.toNullableProperty())
                .comment(PredictionServicesBundle.message("prediction.services.settings.policy.comment"))
            }
            row(PredictionServicesBundle.message("prediction.services.settings.delay.title")) {
              intTextField()
                .bindIntText({ settings.autoPredictDelayMs.toInt() }, { settings.autoPredictDelayMs = it.toLong() })
                .columns(5)
                .comment(PredictionServicesBundle.message("prediction.services.settings.delay.comment"))
            }
            row(PredictionServicesBundle.message("prediction.services.settings.max.documents.title")) {
              spinner(1..20, 1).bindIntValue(
                { settings.maxNumberOfDocuments.toInt() }, { settings.maxNumberOfDocuments = it.toLong() }
              )
            }
            row(PredictionServicesBundle.message("prediction.services.settings.max.changes.title")) {
              spinner(1..100, 1).bindIntValue(
                { settings.maxChangesPerDocument.toInt() }, { settings.maxChangesPerDocument = it.toLong() }
              )
            }
            row {
              checkBox(PredictionServicesBundle.message("prediction.services.settings.ignore.outdated.title"))
                .bindSelected(settings::ignoreOutdated)
            }
            row(PredictionServicesBundle.message("prediction.services.settings.show.within.lines")) {
              spinner(1..40, 1).bindIntValue(
                { settings.showWithinLineCount }, { settings.showWithinLineCount = it }
              )
                .comment(PredictionServicesBundle.message("prediction.services.settings.show.within.lines.comment"))
            }
          }.enabledIf(enabledCheckBox.selected)
        }
      }
    }

    companion object {
      private data class SectionHeader(val title: String)

      private val MODEL_RENDERER = object : SimpleListCellRenderer<Any>() {
        override fun getListCellRendererComponent(
          list: JList<out Any>?, value: Any?, index: Int,
          selected: Boolean, hasFocus: Boolean
        ): Component {
          // Headers render as titled separators rather than as list text.
          return if (value is SectionHeader) {
            TitledSeparator(value.title).also {
              it.border = JBUI.Borders.empty(2)
            }
          } else {
            super.getListCellRendererComponent(list, value, index, selected, hasFocus)
          }
        }

        override fun customize(list: JList<out Any?>, value: Any?, index: Int, selected: Boolean, hasFocus: Boolean) {
          if (value is ModelInfo) {
            // Prefixing the provider class keeps models with equal display names from different
            // providers apart.
            text = "${value.modelId.providerClass}: ${value.displayName}"
          }
        }
      }
    }

    // There is no extra state to show, hide or refresh beyond the bound controls.
    override fun showUi() {}
    override fun hideUi() {}
    override fun update() {}
  }
}
