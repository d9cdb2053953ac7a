/*
 * Shows and edits the provider row selected in linkTable, whose items live in modelProviders.
 * getPanel builds the input fields, wires one document listener that writes edits back into the
 * selected ProviderDetails, lays the rows out with the UI DSL, and registers a selection listener
 * that refills the fields and shows or hides rows by provider type. modelInformationGroup adds a
 * models table with a refresh button that fetches off the UI thread and posts the result back. The
 * selected row index is reread at every event, because the selection can change between building,
 * editing and fetching.
 */
package com.android.studio.ml.templates.modelproviders

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.templates.modelproviders.client.ModelFetcher
import com.android.studio.ml.templates.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.JBColor
import com.intellij.ui.RoundedLineBorder
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.actionButton
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.border.LineBorder
import javax.swing.event.DocumentEvent
import javax.swing.text.AbstractDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Holds no state of its own beyond the shared table and its model; everything getPanel creates is
 * local to that call.
 */
class ModelProviderInfoPanel(private val linkTable: JBTable, private val modelProviders: ListTableModel<ProviderDetails>) {

  /**
   * Each call creates fresh fields and adds another selection listener to linkTable, so calling it
   * twice leaves two live detail panels bound to the same selection.
   */
  fun getPanel(): JPanel {
    val descriptionField = JBTextField()
    val uRLField = JBTextField()
    val apiKeyField = JBPasswordField()
    val apiKeyHeaderField = JBTextField()
    // Starts disabled and is enabled only when a REMOTE provider is shown. Its text is written back
    // by the shared document listener.
    apiKeyHeaderField.isEnabled = false
    // Only the text that DigitDocumentFilter lets through reaches the listener and thus
    // LocalProviderData.port.
    val portEditor = JBTextField()
    (portEditor.document as? AbstractDocument)?.documentFilter = DigitDocumentFilter()

    // Starts empty. The third argument is the sort column index. updatePModelProviderPanel fills
    // it on each selection.
    val modelTableList = ListTableModel<ModelDetails>(
      arrayOf(ModelNameColumn(), ModelIdentifierColumn(), ModelEnabledColumn()), emptyList(), 0
    )

    // One listener serves all five fields and tells them apart by document identity. Only
    // description edits fire a row update, so linkTable repaints; URL, key, key header and port are
    // written back without notifying it.
    val fieldsChangedListener = object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        // Read at edit time, not captured, so edits go to whichever row is selected now.
        val selectedRow = linkTable.selectedRow
        // Edits made while no provider row is selected have nothing to update
        if (selectedRow < 0 || selectedRow >= modelProviders.rowCount) return
        val providerDetail = modelProviders.getItem(selectedRow)

        if (e.document == descriptionField.document) {
          providerDetail.description = descriptionField.text
          modelProviders.fireTableRowsUpdated(selectedRow, selectedRow)
        }
        else if (e.document == uRLField.document) {
          (providerDetail.providerData as? ProviderData.RemoteProviderData)?.url = uRLField.text
        }
        else if (e.document == apiKeyField.document) {
          (providerDetail.providerData as? ProviderData.RemoteProviderData)?.apiKey =
            String(apiKeyField.password)
        }
        else if (e.document == apiKeyHeaderField.document) {
          (providerDetail.providerData as? ProviderData.RemoteProviderData)?.apiKeyHeader = apiKeyHeaderField.text
        }
        else if (e.document == portEditor.document) {
          (providerDetail.providerData as? ProviderData.LocalProviderData)?.port = portEditor.text
        }
      }
    }

    // Registered before the first fill, so the programmatic text sets in updatePModelProviderPanel
    // also pass through this listener and write the same values back to the selected provider.
    descriptionField.document.addDocumentListener(fieldsChangedListener)
    uRLField.document.addDocumentListener(fieldsChangedListener)
    apiKeyField.document.addDocumentListener(fieldsChangedListener)
    apiKeyHeaderField.document.addDocumentListener(fieldsChangedListener)
    portEditor.document.addDocumentListener(fieldsChangedListener)

    val panel = com.intellij.ui.dsl.builder
      .panel {
        row() {
          // Warning banner: an opaque label carrying both the icon and the message text.
          icon(AllIcons.General.Warning).align(Align.FILL).component.apply {
            isOpaque = true
            text = SmlBundle.message("sml.studiobot.settings.modelProviders.modelinfo.warning")
            background = JBUI.CurrentTheme.Banner.WARNING_BACKGROUND
            // Rounded outline with arc 15 around padding of 0 top, 5 left, 15 bottom, 5 right.
            border = BorderFactory.createCompoundBorder(RoundedLineBorder(JBUI.CurrentTheme.Banner.WARNING_BORDER_COLOR, 15),
                                                        JBUI.Borders.empty(0, 5, 15, 5))
            verticalAlignment = SwingConstants.CENTER
            iconTextGap = 10
          }
        }.topGap(TopGap.SMALL).bottomGap(BottomGap.MEDIUM)

        row(SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.description.title")) {
          cell(descriptionField).focused().align(Align.FILL)
        }

        // Rows are kept in vals so updatePModelProviderPanel can toggle their visibility per
        // provider type.
        val modelPortRow = row(SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.port.title")) {
          label("http://localhost/")
          cell(portEditor).component.apply {
            // Keeps the port field at least 80 pixels wide so it cannot collapse next to the fixed
            // prefix label.
            minimumSize = Dimension(80, 0)
          }
        }

        val urlRow = row(SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.url.title")) {
          cell(uRLField).align(Align.FILL)
        }

        val keyRow = row(SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.apikey.title")) {
          cell(apiKeyField).align(Align.FILL)
        }

        val headerRow = row(SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.apikeyheader.title")) {
          cell(apiKeyHeaderField).align(Align.FILL)
        }

        // An empty row used only as a spacer before the model section.
        row() {
        }.bottomGap(BottomGap.MEDIUM)

        // Returns the title and table rows so they can be hidden as a pair.
        val modelGroupRows = modelInformationGroup(modelTableList)

        // The provider types' own rows (AI Studio's key and models), for the selected provider of their type.
        val configurations = ModelProviderSettingsConfiguration.modelProviderSettingsConfigurations().map {
          // The first lambda yields the selected provider or null when nothing valid is selected.
          // The second fires a row update so linkTable repaints. Both recheck the selection when
          // invoked.
          it.providerInfoUiConfiguration(
            { linkTable.selectedRow.takeIf { row -> row in 0 until modelProviders.rowCount }?.let(modelProviders::getItem) },
            { linkTable.selectedRow.takeIf { row -> row in 0 until modelProviders.rowCount }?.let { row -> modelProviders.fireTableRowsUpdated(row, row) } },
            ProjectManager.getInstance().defaultProject,
            ApplicationManager.getApplication(),
          )
        }
        // Added after the model group, so these rows sit below it in the panel.
        configurations.forEach { it.setupUi(this) }

        // Does nothing when no row is selected, so the fields keep whatever the last provider left
        // in them.
        fun updatePModelProviderPanel() {
          if (linkTable.selectedRow >= 0 && linkTable.selectedRow < modelProviders.rowCount) {
            val modelProviderDetail = modelProviders.getItem(linkTable.selectedRow)
            descriptionField.text = modelProviderDetail.description
            when (modelProviderDetail.providerType) {
              // Local: only the port row is shown and editable.
              ProviderType.LOCAL -> {
                portEditor.text = (modelProviderDetail.providerData as? ProviderData.LocalProviderData)?.port
                modelPortRow.visible(true)
                urlRow.visible(false)
                keyRow.visible(false)
                headerRow.visible(false)

                descriptionField.isEnabled = true
                portEditor.isEnabled = true
              }
              // Remote: URL, key and key header are shown and editable, and the header field is
              // enabled here for the first time.
              ProviderType.REMOTE -> {
                uRLField.text = (modelProviderDetail.providerData as? ProviderData.RemoteProviderData)?.url
                apiKeyField.text = (modelProviderDetail.providerData as? ProviderData.RemoteProviderData)?.apiKey
                apiKeyHeaderField.text = (modelProviderDetail.providerData as? ProviderData.RemoteProviderData)?.apiKeyHeader

                modelPortRow.visible(false)
                urlRow.visible(true)
                keyRow.visible(true)
                headerRow.visible(true)

                descriptionField.isEnabled = true
                uRLField.isEnabled = true
                apiKeyField.isEnabled = true
                apiKeyHeaderField.isEnabled = true
              }
              // Gemini: the same rows are shown as for REMOTE but every field is disabled, so the
              // values are read-only.
              ProviderType.GEMINI -> {
                uRLField.text = (modelProviderDetail.providerData as? ProviderData.RemoteProviderData)?.url
                apiKeyField.text = (modelProviderDetail.providerData as? ProviderData.RemoteProviderData)?.apiKey
                apiKeyHeaderField.text = (modelProviderDetail.providerData as? ProviderData.RemoteProviderData)?.apiKeyHeader

                modelPortRow.visible(false)
                urlRow.visible(true)
                keyRow.visible(true)
                headerRow.visible(true)

                descriptionField.isEnabled = false
                uRLField.isEnabled = false
                apiKeyField.isEnabled = false
                apiKeyHeaderField.isEnabled = false
              }
              else -> {
                // Any other type hides all four rows and disables the description, leaving only
                // the model table and the configurations' rows.
                listOf(modelPortRow, urlRow, keyRow, headerRow).forEach { it.visible(false) }
                descriptionField.isEnabled = false
              }
            }
            // The table shows the provider's own list, so later changes to provider.modelList need
            // another assignment to appear.
            modelTableList.items = modelProviderDetail.modelList
            // The model rows are visible only when no configuration claims this type. If one does,
            // its own rows replace them.
            modelGroupRows.forEach { it.visible(configurations.none { c -> c.canHandleProviderType(modelProviderDetail.providerType) }) }
            // Runs after the fields and table are filled, for every configuration whether or not
            // it handles this type.
            configurations.forEach { it.update() }
          }
        }

        linkTable.getSelectionModel().addListSelectionListener { updatePModelProviderPanel() }
        // Fills the panel once for the selection that exists when it is built.
        updatePModelProviderPanel()
      }

    // A 1-pixel theme border around 5 pixels of vertical and 15 of horizontal padding.
    panel.border = BorderFactory.createCompoundBorder(LineBorder(JBColor.border(), 1), JBUI.Borders.empty(5, 15))
    return panel
  }

  /**
   * Extension on Panel so the two rows join the caller's layout. The returned rows let the caller
   * control their visibility.
   */
  private fun Panel.modelInformationGroup(modelTableList: ListTableModel<ModelDetails>): List<Row> {
    val modelTable = JBTable(modelTableList)
    modelTable.setShowGrid(false)
    // Add, remove, up and down actions are disabled, so the decorator only frames the table and
    // the list changes only through refresh.
    val toolbarDecorator = ToolbarDecorator.createDecorator(modelTable)
      .disableAddAction()
      .disableRemoveAction()
      .disableUpAction()
      .disableDownAction()


    val titleRow = row() {
      label(SmlBundle.message("sml.studiobot.settings.modelProviders.modelinfo.models.title"))

      actionButton(object : DumbAwareAction(SmlBundle.message("sml.studiobot.settings.modelProviders.modelinfo.models.fetch.button"),
                                            "Refresh", AllIcons.Actions.Refresh) {
        override fun actionPerformed(event: AnActionEvent) {
          // With no valid selection the button does nothing.
          val selectedRow = linkTable.selectedRow.takeIf { it in 0 until modelProviders.rowCount } ?: return
          // Captured now so the result goes to this provider even if the selection moves during
          // the fetch.
          val provider = modelProviders.getItem(selectedRow)
          // The provider's server lists its models off the UI thread; they replace the provider's
          // list. If the fetch fails, the existing list is kept.
          ApplicationManager.getApplication().executeOnPooledThread {
            // Blocks the pooled thread, not the UI. Any exception from the fetch becomes null.
            val models = runCatching { runBlocking(Dispatchers.IO) { ModelFetcher.execute(provider) } }.getOrNull()
            // Runs on the UI thread under the table's modality state, so it still runs while the
            // settings dialog is open.
            ApplicationManager.getApplication().invokeLater({
              if (models != null) provider.modelList = models
              val currentRow = linkTable.selectedRow.takeIf { it in 0 until modelProviders.rowCount }
              // Identity check: if the user has selected another provider meanwhile, its table is
              // left alone, though the fetched provider's list is still replaced.
              if (currentRow != null && modelProviders.getItem(currentRow) === provider) {
                modelTableList.items = provider.modelList
              }
            }, ModalityState.stateForComponent(modelTable))
          }
        }
      })
    }.layout(RowLayout.PARENT_GRID)

    val tableRow = row() {
      cell(toolbarDecorator.createPanel()).align(Align.FILL)
    }
    // Title first, then table, matching the order in which they were added.
    return listOf(titleRow, tableRow)
  }
}
