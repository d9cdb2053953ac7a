/*
 * Builds the settings form for an SDV APEX run configuration, a combo box of the project's "apex"
 * module names bound to the apexName field. Resetting copies the configuration's value into that
 * field before the panel reloads it, and applying commits the panel first so the field holds the
 * chosen item before it is written back.
 */
package com.android.tools.sdv.run

import com.android.altlang.soong.psi.index.BlueprintModuleTypeIndex
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import javax.swing.JList

class SdvApexRunSettingsEditor(private val project: Project): SettingsEditor<SdvApexRunConfiguration>() {
  /**
   * Holds the value between the configuration and the combo box, and null means nothing is
   * selected.
   */
  private var apexName: String? = null

  private val panel = panel {
    row("APEX Name:") {
      comboBox(
        BlueprintModuleTypeIndex.Util.getModuleNamesByType(project, "apex")
      ).bindItem({ apexName }, { apexName = it })
        .applyToComponent {
          this.renderer = object : SimpleListCellRenderer<String>() {
            override fun customize(
              list: JList<out String>,
              value: String?,
              index: Int,
              selected: Boolean,
              hasFocus: Boolean,
            ) {
              // A null item is shown as empty text.
              text = value ?: ""
              toolTipText = value
            }
          }
        }
    }
  }

  override fun resetEditorFrom(config: SdvApexRunConfiguration) {
    apexName = config.apexName
    panel.reset()
  }

  override fun applyEditorTo(config: SdvApexRunConfiguration) {
    panel.apply()
    config.apexName = apexName
  }

  override fun createEditor(): JComponent {
    return panel
  }
}
