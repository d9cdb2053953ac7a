/*
 * Shows the details of whichever provider row is selected in a table, delegating the form to one
 * UI configuration per provider settings configuration. Each configuration gets two callbacks: one
 * reads the selected row's ProviderDetails, the other fires a row-updated event so the table
 * repaints after an edit. getPanel lays out every configuration and refreshes them all on each
 * selection change. The focus methods pass each request on to every configuration.
 */
package com.android.studio.ml.modelproviders.providerinfo

import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ValidationDetails
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.JBColor
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.table.TableView
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel
import javax.swing.BorderFactory
import javax.swing.border.LineBorder

/**
 * Panel for Model provider details
 */

internal class ModelProviderInfoPanel(
  private val project: Project,
  private val disposable: Disposable,
  private val linkTable: TableView<ProviderDetails>,
  private val modelProviders: ListTableModel<ProviderDetails>,
) {

  /**
   * Built once when the object is created, so every panel that getPanel returns shares these same
   * configuration objects.
   */
  internal val configurations: List<ModelProviderInfoConfiguration> =
    ModelProviderSettingsConfiguration.modelProviderSettingsConfigurations().map {
      it.providerInfoUiConfiguration(
        {
          val selected = linkTable.selectedRow
          // selectedRow is -1 when nothing is selected, so the range check returns null then, and
          // also when the index is past the model's last row.
          if (selected in 0..<modelProviders.rowCount) {
            modelProviders.getItem(selected)
          } else {
            null
          }
        },
        {
          val selectedIndex = linkTable.selectedRow
          if (selectedIndex in 0..<modelProviders.rowCount) {
            // With 3 rows and row 1 selected, only row 1 is redrawn. With no selection, no event
            // is fired.
            modelProviders.fireTableRowsUpdated(selectedIndex, selectedIndex)
          }
        },
        project,
        disposable
      )
    }

  fun getPanel(): DialogPanel = panel {
    configurations.forEach {
      it.setupUi(this)
    }

    fun updateModelProviderInfoPanelDetails() {
      configurations.forEach {
        it.update()
      }
    }
    // Each getPanel call adds another listener, so calling it twice refreshes the configurations
    // twice per selection change.
    linkTable.selectionModel.addListSelectionListener { updateModelProviderInfoPanelDetails() }
    // Fills the fields for the current selection once, because the listener only reacts to later
    // changes.
    updateModelProviderInfoPanelDetails()
  }.apply {
    // The border is a 1px theme-colored line, with 13px of empty padding above and below and 15px
    // on each side.
    border = BorderFactory.createCompoundBorder(LineBorder(JBColor.border(), 1), JBUI.Borders.empty(13, 15))
  }

  fun requestFocusOnProviderName() {
    configurations.forEach {
      it.requestFocusOnProviderName()
    }
  }

  fun requestFocusOnApiKey() {
    configurations.forEach {
      it.requestFocusOnApiKey()
    }
  }

  fun focusOnError(validationDetails: ValidationDetails) {
    configurations.forEach {
      // Every configuration gets the same details, and the configuration itself decides whether it
      // owns the failing field.
      it.requestFocusOnErrorField(validationDetails)
    }
  }
}
