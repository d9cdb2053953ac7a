/*
 * Shows a form for creating or editing a Cuttlefish canonical environment specification, with
 * every field bound to a protobuf builder copy of the starting spec. The name and global settings
 * live in `mainPanel`. Instances, their displays and their overlays go into a separate
 * `instancesPanel`, which is thrown away and rebuilt whenever an item is added or removed. Before
 * most rebuilds the current `instancesPanel` is applied so typed values reach the builders.
 * Expand/collapse state lives in index-keyed sets and maps, which each rebuilt panel reads to
 * reopen sections. On OK both panels are applied, the builder is built and saved through
 * `CanonicalConfigProvider`, and on a rename the old entry is then deleted.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.Display
import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.DisplayOverlay
import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.EnvironmentSpecification
import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.Instance
import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.UserPageSize
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel

import java.awt.BorderLayout
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * `existingConfigNames` is used to reject duplicate names. `editingConfigName`, when set, names
 * the entry being edited: that name may be kept, and it is deleted after a successful save under a
 * different name.
 */
class CuttlefishCanonicalConfigDialog(
    private val project: Project?,
    initialConfig: EnvironmentSpecification? = null,
    private val existingConfigNames: Set<String>,
    private val editingConfigName: String? = null,
) : DialogWrapper(project) {

    /**
     * Wraps `mainPanel` and is returned as the center component, so a long form with many
     * instances scrolls instead of growing the dialog.
     */
    private lateinit var scrollPane: JBScrollPane
    /**
     * Assigned in `createCenterPanel`, which `DialogWrapper.init()` calls during construction; it
     * holds the bindings for the name and the global settings only.
     */
    private lateinit var mainPanel: DialogPanel
    /**
     * Null until the first `rebuildInstancesUI`, then replaced by a new panel on each rebuild.
     * Values typed into it reach the builders only when `apply()` is called on it before it is
     * dropped.
     */
    private var instancesPanel: DialogPanel? = null
    /**
     * Edits go into a builder copy, so `initialConfig` is left as it was if the dialog is
     * cancelled. All bindings read from and write to this builder.
     */
    private var model: EnvironmentSpecification.Builder =
        initialConfig?.toBuilder() ?: EnvironmentSpecification.newBuilder()
    /**
     * Stays inside `mainPanel` for the dialog's lifetime while its single child, the current
     * `instancesPanel`, is swapped.
     */
    private val instancesContainer = JPanel(BorderLayout())

    /**
     * Kept so `doValidateAll` can check the live text of the field, not `configName`, which only
     * changes when `mainPanel` is applied.
     */
    private var configurationNameTextField: Cell<JBTextField>? = null
    /**
     * Starts as the edited name, or empty for a new configuration; `mainPanel.apply()` writes the
     * field's text here through the `bindText` binding.
     */
    var configName: String = editingConfigName ?: ""
        private set

    // State
    private val expandedInstanceIndices = mutableSetOf<Int>()
    /**
     * The outer key is an instance's position in the model; the inner set holds the positions of
     * that instance's expanded displays.
     */
    private val expandedDisplayIndices = mutableMapOf<Int, MutableSet<Int>>() // instanceIndex -> displayIndices
    /**
     * Two levels of keys, instance position then display position, leading to the set of expanded
     * overlay positions for that display.
     */
    private val expandedOverlayIndices = mutableMapOf<Int, MutableMap<Int, MutableSet<Int>>>() // instanceIndex -> displayIndex -> overlayIndices

    /**
     * Anchored at both ends, so the whole name must be one or more letters, digits, underscores or
     * hyphens; a space or dot anywhere fails.
     */
    private val configNameRegex = Regex("^[a-zA-Z0-9_-]+$")

    init {
        // `init()` makes `DialogWrapper` call `createCenterPanel`, so `mainPanel` and the first
        // instances panel exist once the constructor finishes.
        init()
        title = "Cuttlefish Canonical Configuration"
    }

    override fun createCenterPanel(): JComponent {
        mainPanel = panel {
            row("Configuration Name:") {
                // The cell is stored for `doValidateAll`; `focused()` gives this field the initial
                // focus when the dialog opens.
                configurationNameTextField = textField()
                    .bindText(this@CuttlefishCanonicalConfigDialog::configName)
                    .focused()
            }
            group("Global Settings") {
                group("Metrics") {
                    row {
                        // Bindings take the sub-builder's getter and setter as method references,
                        // so reset copies model values into the control and apply copies them back
                        // into the builder.
                        checkBox("Enable metrics")
                            .bindSelected(
                                model.metricsBuilder::getEnable,
                                model.metricsBuilder::setEnable
                            )
                    }
                }
                group("Common") {
                    row("Group Name:") {
                        textField().bindText(
                            model.commonBuilder::getGroupName,
                            model.commonBuilder::setGroupName
                        )
                    }
                    row("Host Package:") {
                        // The browse button lets the user pick a single directory; the text stays
                        // editable by hand.
                        val descriptor = FileChooserDescriptorFactory.singleDir()
                        textFieldWithBrowseButton(descriptor, project).bindText(
                            model.commonBuilder::getHostPackage,
                            model.commonBuilder::setHostPackage
                        )

                    }
                }
                group("Netsim") {
                    row {
                        checkBox("Enable netsim bluetooth")
                            .bindSelected(
                                model::getNetsimBluetooth,
                                model::setNetsimBluetooth
                            )
                    }
                    row {
                        checkBox("Enable netsim UWB")
                            .bindSelected(
                                model::getNetsimUwb,
                                model::setNetsimUwb
                            )
                    }
                }
            }
            group("Instances") {
                row {
                    // Instances are not built inside `mainPanel`; this container receives the
                    // panel that `rebuildInstancesUI` builds separately.
                    cell(instancesContainer)
                }
                row {
                    button("Add Instance") {
                        // A blank instance builder is appended to the model; it gets its controls
                        // only in the rebuild below.
                        model.addInstances(Instance.newBuilder())
                        instancesPanel?.apply() // Apply before rebuild
                        rebuildInstancesUI()
                    }.align(AlignX.RIGHT)
                }
            }
        }

        // Fills the container from the model before the dialog shows; without this an edited spec
        // would show an empty Instances group until something is added.
        rebuildInstancesUI()
        scrollPane = JBScrollPane(mainPanel)
        return scrollPane
    }

    /**
     * `DialogWrapper` stores and restores the dialog's size and position under this key.
     */
    override fun getDimensionServiceKey(): String {
        return "Cuttlefish.CanonicalConfigDialog"
    }

    /**
     * Checks the trimmed text in order (blank, allowed characters, uniqueness) and returns the
     * first failure attached to the field, or null when all pass or no field exists. A name equal
     * to `editingConfigName` passes even though it is in `existingConfigNames`: editing "dev" and
     * keeping "dev" is allowed, while renaming it to another existing name fails.
     */
    private fun validateConfigurationName(configurationNameField: JBTextField?): ValidationInfo? {
        if (configurationNameField == null) {
            return null
        }
        val configurationName = configurationNameField.text.trim()
        if (configurationName.isBlank() ) {
            return ValidationInfo(
                "Configuration name cannot be blank",
                configurationNameField
            )
        }

        // The regex runs on the trimmed text, so " qa-1 " passes here as "qa-1".
        if (!configNameRegex.matches(configurationName)) {
            return ValidationInfo("Name should only contain a-zA-Z0-9_- characters", configurationNameField)
        }

        // Uniqueness is skipped for the unchanged name of the entry being edited; every other name
        // in the set is rejected.
        if (configurationName != editingConfigName && existingConfigNames.contains(configurationName)) {
            return ValidationInfo("Configuration name already exists", configurationNameField)
        }

        return null
    }

    /**
     * Adds two rows per item. The header row holds a toggle, a 1-based title, a filler and a
     * delete button. The content row is built by `createContentPanel` and shown only while
     * expanded. Toggling changes visibility in place and records the index in `expandedState`,
     * which is how later rebuilds restore it. Removal is left entirely to `onRemove`, which
     * receives the 0-based index.
     */
    fun <T> Panel.collapsibleItemList(
        items: List<T>,
        titlePrefix: String,
        expandedState: MutableSet<Int>,
        onRemove: (index: Int) -> Unit,
        createContentPanel: Panel.(item: T) -> Unit
    ) {
        items.forEachIndexed { index, item ->
            var isExpanded = expandedState.contains(index)
            // Assigned after the header row is built; the listener reading it only runs on a
            // click, by which time it is set.
            lateinit var contentRow: Row
            row {
                val expandCollapseButton = JButton().apply {
                    icon = if (isExpanded) AllIcons.General.ArrowDown else AllIcons.General.ArrowRight
                    isContentAreaFilled = false
                    isBorderPainted = false
                    toolTipText = if (isExpanded) "Collapse" else "Expand"
                    addActionListener {
                        // Only visibility changes here. The content row already exists, so no
                        // apply or rebuild is needed, and field values stay in their controls.
                        isExpanded = !isExpanded
                        if (isExpanded) expandedState.add(index) else expandedState.remove(index)
                        contentRow.visible(isExpanded)
                    }
                }
                cell(expandCollapseButton)
                // Index 0 is shown as "#1".
                label("$titlePrefix: #${index + 1}").bold()
                // An empty label that fills the row width, pushing the delete button to the right
                // edge.
                cell(JLabel()).align(AlignX.FILL)
                val deleteButton = JButton(AllIcons.General.Delete).apply {
                    isContentAreaFilled = false
                    isBorderPainted = false
                    // The index was captured when this panel was built. In this dialog every add
                    // and remove ends in a rebuild, so the panel is rebuilt from the model after
                    // each change.
                    addActionListener { onRemove(index) }
                }
                cell(deleteButton)
            }
            // The content is nested in its own indented panel so it sits under the header and can
            // be hidden as one row.
            contentRow = row {
                panel {
                    indent {
                        createContentPanel(item)
                    }
                }.align(AlignX.FILL)
            }.visible(isExpanded)
        }
    }

    /**
     * Discards the current instances panel and builds a new one from the model, walking instances,
     * then their displays, then their overlays through `collapsibleItemList`. Callers apply the
     * old panel first when edits must be kept, since its field values are otherwise lost. Expand
     * state carries over only through the index-keyed collections.
     */
    private fun rebuildInstancesUI() {
        instancesContainer.removeAll()
        instancesPanel = panel {
            // On removal, pending edits are applied and the removed instance's expand state is
            // cleared at all three levels. Entries for higher indices are then moved, the builder
            // is removed, and the panel is rebuilt. The content panel finds the instance's
            // position with `indexOf` on the builder list and passes it down as the key for nested
            // display and overlay state.
            collapsibleItemList(
                items = model.instancesBuilderList,
                titlePrefix = "Instance",
                expandedState = expandedInstanceIndices,
                onRemove = {
                    index ->
                    instancesPanel?.apply()
                    expandedInstanceIndices.remove(index)
                    expandedDisplayIndices.remove(index)
                    expandedOverlayIndices.remove(index)

                    val instancesBuilderList = model.instancesBuilderList
                    for (i in instancesBuilderList.indices.filter {
                        // The index list is read before `removeInstances`, so it still includes
                        // the old last position.
                        it > index
                    }.sortedDescending()) {
                        // Visited from the highest index down; an expanded index above the removed
                        // one is taken out and re-added as i - 1.
                        if (expandedInstanceIndices.remove(i)) {
                            expandedInstanceIndices.add(i - 1)
                        }
                        // Display and overlay state maps are re-keyed with the same i to i - 1
                        // move.
                        expandedDisplayIndices.remove(i)?.let { expandedDisplayIndices[i - 1] = it }
                        expandedOverlayIndices.remove(i)?.let { expandedOverlayIndices[i - 1] = it }
                    }
                    model.removeInstances(index)
                    rebuildInstancesUI()
                },
                createContentPanel = { instanceBuilder ->
                    val instanceIndex = model.instancesBuilderList.indexOf(instanceBuilder)
                    createInstanceDetailPanel(this, instanceBuilder, instanceIndex)
                }
            )

        }
        // Hooks the new panel's field validators, such as the `intTextField` ranges, into the
        // dialog's validation, tied to the dialog's disposable.
        instancesPanel?.registerValidators(myDisposable)
        instancesContainer.add(instancesPanel, BorderLayout.CENTER)
        // Swing does not lay out again on its own after `removeAll` and `add`; revalidate and
        // repaint make the new panel appear.
        instancesContainer.revalidate()
        instancesContainer.repaint()
    }

    /**
     * Applies both panels so `configName` and the builder hold the form's values, then saves under
     * the trimmed name. A failed save or delete shows an error and returns before
     * `super.doOKAction()`, so the dialog stays open with its edits.
     */
    override fun doOKAction() {
        mainPanel.apply()
        instancesPanel?.apply()
        val configProvider = CanonicalConfigProvider()
        // Trimmed to match the text the validator checked; for example " qa-1 " is saved as
        // "qa-1", and the rename check below compares this trimmed value.
        val formattedNewName = configName.trim()
        // Builds an immutable specification from the builder, including every instance, display
        // and overlay builder in it.
        val specification = model.build()
        // The provider reports success as a boolean; false leads to the error dialog below.
        val saved = configProvider.saveConfig(formattedNewName, specification)
        if (!saved) {
            Messages.showErrorDialog(project,
                "Failed to save configuration '$configName'.",
                "Error")
            return
        }
        // On a rename, the old entry is deleted only after the new one is written. If deletion
        // fails, the dialog stays open.
        if (editingConfigName != null && formattedNewName != editingConfigName) {
            // Name has been changed, so delete the old one
            val deleted = configProvider.deleteConfig(editingConfigName)
            if (!deleted) {
                Messages.showErrorDialog(project,
                    "Failed to delete old configuration '$editingConfigName'.",
                    "Error")
                return
            }
        }

        // Closes the dialog with OK only after the save, and any required delete, succeeded.
        super.doOKAction()
    }

    /**
     * Fills one instance's content with grouped rows bound to that instance's builder and its
     * sub-builders. `instanceIndex` is only used as the key for display and overlay expand state.
     * Sub-builders are fetched while the panel is built, so each binding stays tied to these
     * builder objects until the next rebuild.
     */
    private fun createInstanceDetailPanel(panel: Panel, instanceBuilder: Instance.Builder, instanceIndex: Int) {
        with(panel) {
            row("Instance Name:") {
                // The getter and setter lambdas read and write the instance name directly on this
                // instance's builder.
                textField().bindText({ instanceBuilder.name }, { newText ->
                   instanceBuilder.name=newText
                })
            }
            row("Import Template:") {
                textField().bindText(
                    instanceBuilder::getImportTemplate,
                    instanceBuilder::setImportTemplate
                )
            }

            group("VM") {
                row("CPUs:") {
                    // The field flags values below 1 through the registered validators. The getter
                    // reads the `vm` message view, while the setter writes through `vmBuilder` and
                    // stores 0 for text that does not parse, so "abc" becomes 0.
                    intTextField(1..Int.MAX_VALUE).bindText(
                        {instanceBuilder.vm.cpus.toString()},
                        {text-> instanceBuilder.vmBuilder.cpus=text.toIntOrNull()?:0}
                    )
                }
                row("Memory (MB):") {
                    // Same handling as CPUs: shown from `vm`, stored into `vmBuilder`, with 0 for
                    // unparseable text.
                    intTextField(1..Int.MAX_VALUE).bindText(
                        {instanceBuilder.vm.memoryMb.toString()},
                        {text->instanceBuilder.vmBuilder.memoryMb=text.toIntOrNull()?:0}
                    )
                }
                row("SetupWizard Mode:") {
                    textField().bindText(
                        instanceBuilder.vmBuilder::getSetupwizardMode,
                        instanceBuilder.vmBuilder::setSetupwizardMode
                    )
                }
                row("UUID:") {
                    textField().bindText(
                        instanceBuilder.vmBuilder::getUuid,
                        instanceBuilder.vmBuilder::setUuid
                    )
                }
                row {
                    checkBox("Use SDCard").bindSelected(
                        instanceBuilder.vmBuilder::getUseSdcard,
                        instanceBuilder.vmBuilder::setUseSdcard
                    )
                }
                row("Page Size:") {
                    // Lists every `UserPageSize` constant. A null selection is stored as
                    // `USER_PAGE_SIZE_UNSPECIFIED`, because the generated protobuf enum setter
                    // rejects null.
                    comboBox(DefaultComboBoxModel(UserPageSize.values()), null).bindItem(
                        {instanceBuilder.vm.pageSize},
                        {pageSize-> instanceBuilder.vmBuilder.pageSize=pageSize?:UserPageSize.USER_PAGE_SIZE_UNSPECIFIED}
                    )
                }
            }

            group("Boot") {
                row("Kernel Build:") {
                    // Kernel, bootloader and EFI loader each have their own nested builder under
                    // `bootBuilder`, each with a separate build field.
                    textField().bindText(
                        instanceBuilder.bootBuilder.kernelBuilder::getBuild,
                        instanceBuilder.bootBuilder.kernelBuilder::setBuild
                    )
                }
                row("Bootloader Build:") {
                    textField().bindText(
                        instanceBuilder.bootBuilder.bootloaderBuilder::getBuild,
                        instanceBuilder.bootBuilder.bootloaderBuilder::setBuild
                    )
                }
                row("Android EFI Loader Build:") {
                    textField().bindText(
                        instanceBuilder.bootBuilder.androidEfiLoaderBuilder::getBuild,
                        instanceBuilder.bootBuilder.androidEfiLoaderBuilder::setBuild
                    )
                }
                row("Build:") {
                    textField().bindText(
                        instanceBuilder.bootBuilder::getBuild,
                        instanceBuilder.bootBuilder::setBuild
                    )
                }
                row("Extra Bootconfig Args:") {
                    expandableTextField().bindText(
                        instanceBuilder.bootBuilder::getExtraBootconfigArgs,
                        instanceBuilder.bootBuilder::setExtraBootconfigArgs
                    )
                }
                row {
                    checkBox("Enable bootanimation").bindSelected(
                        instanceBuilder.bootBuilder::getEnableBootanimation,
                        instanceBuilder.bootBuilder::setEnableBootanimation
                    )
                }
            }

            group("Security") {
                row("Serial Number:") {
                    textField().bindText(
                        instanceBuilder.securityBuilder::getSerialNumber,
                        instanceBuilder.securityBuilder::setSerialNumber
                    )
                }
                row {
                    checkBox("Use random serial").bindSelected(
                        instanceBuilder.securityBuilder::getUseRandomSerial,
                        instanceBuilder.securityBuilder::setUseRandomSerial
                    )
                }
                row {
                    checkBox("Guest enforce security").bindSelected(
                        instanceBuilder.securityBuilder::getGuestEnforceSecurity,
                        instanceBuilder.securityBuilder::setGuestEnforceSecurity
                    )
                }
            }

            group("Disk") {
                row("Default Build:") {
                    val descriptor = FileChooserDescriptorFactory.singleDir()
                    // Same single-directory chooser as Host Package, here bound to the disk's
                    // default build.
                    textFieldWithBrowseButton(descriptor, project).bindText(
                        instanceBuilder.diskBuilder::getDefaultBuild,
                        instanceBuilder.diskBuilder::setDefaultBuild
                    )
                }
                row("Super System:") {
                    textField().bindText(
                        instanceBuilder.diskBuilder.superPartitionBuilder::getSystem,
                        instanceBuilder.diskBuilder.superPartitionBuilder::setSystem
                    )
                }
                row("Otatools:") {
                    textField().bindText(
                        instanceBuilder.diskBuilder::getOtatools,
                        instanceBuilder.diskBuilder::setOtatools
                    )
                }
                row("Blank Data Image MB:") {
                    // Unlike the VM and display numbers, 0 is accepted here; unparseable text is
                    // also stored as 0.
                    intTextField(0..Int.MAX_VALUE).bindText(
                        {instanceBuilder.disk.blankDataImageMb.toString()},
                        {text->instanceBuilder.diskBuilder.blankDataImageMb=text.toIntOrNull()?:0}
                    )
                }
                row {
                    checkBox("Download img zip").bindSelected(
                        instanceBuilder.diskBuilder::getDownloadImgZip,
                        instanceBuilder.diskBuilder::setDownloadImgZip
                    )
                }
                row {
                    checkBox("Download target files zip").bindSelected(
                        instanceBuilder.diskBuilder::getDownloadTargetFilesZip,
                        instanceBuilder.diskBuilder::setDownloadTargetFilesZip
                    )
                }
            }

            group("Graphics") {
                row("GPU Mode:") {
                    textField().bindText(
                        instanceBuilder.graphicsBuilder::getGpuMode,
                        instanceBuilder.graphicsBuilder::setGpuMode
                    )
                }
                row {
                    checkBox("Record screen").bindSelected(
                        instanceBuilder.graphicsBuilder::getRecordScreen,
                        instanceBuilder.graphicsBuilder::setRecordScreen
                    )
                }
                group("Displays") {
                    // `getOrPut` creates the set on first use. The same set object is stored in
                    // the map and captured by `onRemove` below, so changes reach later rebuilds.
                    val displayExpandedState = expandedDisplayIndices.getOrPut(instanceIndex) { mutableSetOf() }
                    val displaysBuilderList = instanceBuilder.graphicsBuilder.displaysBuilderList
                    // Display removal mirrors instance removal one level down. It drops the
                    // removed display's expand flag and overlay state, moves higher display
                    // entries down by one, removes the builder and rebuilds.
                    collapsibleItemList(
                        items = displaysBuilderList,
                        titlePrefix = "Display",
                        expandedState = displayExpandedState,
                        onRemove = { displayIndex ->
                            instancesPanel?.apply()
                            displayExpandedState.remove(displayIndex)
                            val overlayMap = expandedOverlayIndices[instanceIndex]
                            overlayMap?.remove(displayIndex)

                            val displayIndicesToShift = instanceBuilder.graphicsBuilder.displaysBuilderList.indices.filter {
                                // The index list is read before `removeDisplays`, so it still
                                // covers the old last display.
                                it > displayIndex
                            }.sortedDescending();

                            for (i in displayIndicesToShift) {
                                // Visited from the highest index down; an expanded display index
                                // is taken out and re-added one lower.
                                if (displayExpandedState.remove(i)) {
                                    displayExpandedState.add(i - 1)
                                }
                                if (overlayMap != null) {
                                    // This instance's overlay state for display i is re-keyed to i
                                    // - 1 when present.
                                    overlayMap.remove(i)?.let { overlayMap.put(i - 1, it) }
                                }
                            }
                            instanceBuilder.graphicsBuilder.removeDisplays(displayIndex)
                            rebuildInstancesUI()
                        },
                        createContentPanel = { displayBuilder ->
                            val displayIndex = instanceBuilder.graphicsBuilder.displaysBuilderList.indexOf(displayBuilder)
                            createDisplayDetailPanel(this, displayBuilder, instanceIndex, displayIndex)
                        }
                    )

                    row {
                        // Here the current panel is applied before the new display builder is
                        // added, then the whole instances panel is rebuilt.
                        button("Add Display") {
                            instancesPanel?.apply() // Apply before rebuild
                            instanceBuilder.graphicsBuilder.addDisplays(Display.newBuilder())
                            rebuildInstancesUI()
                        }.align(AlignX.RIGHT)
                    }
                }
            }

            group("Streaming") {
                row("Device ID:") {
                    textField().bindText(
                        instanceBuilder.streamingBuilder::getDeviceId,
                        instanceBuilder.streamingBuilder::setDeviceId
                    )
                }
            }

            group("Connectivity") {
                row("Vsock Guest Group:") {
                    textField().bindText(
                        instanceBuilder.connectivityBuilder.vsockBuilder::getGuestGroup,
                        instanceBuilder.connectivityBuilder.vsockBuilder::setGuestGroup
                    )
                }
            }
        }
    }

    /**
     * Binds one display's size, density and refresh rate, then lists its overlays. `instanceIndex`
     * and `displayIndex` select which overlay expand-state set in `expandedOverlayIndices` this
     * display uses.
     */
    private fun createDisplayDetailPanel(panel: Panel, displayBuilder: Display.Builder, instanceIndex: Int, displayIndex: Int) {
        with(panel) {
            row("Width:") {
                // Each display number must be at least 1 to pass validation; text that does not
                // parse is stored as 0.
                intTextField(1..Int.MAX_VALUE).bindText(
                    {displayBuilder.width.toString()},
                    {text-> displayBuilder.width=text.toIntOrNull()?:0}
                )
            }
            row("Height:") {
                intTextField(1..Int.MAX_VALUE).bindText(
                    {displayBuilder.height.toString()},
                    {text-> displayBuilder.height=text.toIntOrNull()?:0}
                )
            }
            row("DPI:") {
                intTextField(1..Int.MAX_VALUE).bindText(
                    {displayBuilder.dpi.toString()},
                    {text-> displayBuilder.dpi=text.toIntOrNull()?:0}
                )
            }
            row("Refresh Rate (Hz):") {
                intTextField(1..Int.MAX_VALUE).bindText(
                    {displayBuilder.refreshRateHertz.toString()},
                    {text-> displayBuilder.refreshRateHertz=text.toIntOrNull()?:0}
                )
            }

            group("Display Overlays") {
                // Two-level `getOrPut`: for instance 0 and display 2 this yields
                // `expandedOverlayIndices[0][2]`, creating the inner map and set when absent.
                val overlayExpandedState = expandedOverlayIndices
                    .getOrPut(instanceIndex) { mutableMapOf() }
                    .getOrPut(displayIndex) { mutableSetOf() }
                val overlaysBuilderList = displayBuilder.overlaysBuilderList
                // Overlay removal shifts only this display's overlay set, since overlays have no
                // nested expand state of their own.
                collapsibleItemList(
                    items = overlaysBuilderList,
                    titlePrefix = "Overlay",
                    expandedState = overlayExpandedState,
                    onRemove = { overlayIndex ->
                        instancesPanel?.apply()
                        overlayExpandedState.remove(overlayIndex)
                        val indicesToShift = displayBuilder.overlaysBuilderList.indices
                            .filter { it > overlayIndex }
                            .sortedDescending();
                        for (i in indicesToShift) {
                            // Visited from the highest index down; each expanded overlay above the
                            // removed one is re-added one lower.
                            if (overlayExpandedState.remove(i)) {
                                overlayExpandedState.add(i - 1)
                            }
                        }
                        displayBuilder.removeOverlays(overlayIndex)
                        rebuildInstancesUI()
                    },
                    createContentPanel = { overlayBuilder ->
                        createOverlayDetailPanel(this, overlayBuilder)
                    }
                )
                row {
                    // Applies pending edits, appends a blank overlay to this display's builder and
                    // rebuilds the whole instances panel.
                    button("Add Display Overlay") {
                        instancesPanel?.apply() // Apply before rebuild
                        displayBuilder.addOverlays(DisplayOverlay.newBuilder())
                        rebuildInstancesUI()
                    }.align(AlignX.RIGHT)
                }
            }
        }
    }


    /**
     * Returns every current problem instead of only the first. An empty instance list adds a
     * dialog-level message with no component, and the name check adds one attached to the name
     * field. An empty result lets OK proceed.
     */
    override fun doValidateAll(): List<ValidationInfo> {
        // Writes the name and global settings into `configName` and the model on each validation
        // pass; the name check itself reads the text field.
        mainPanel.apply()

        val list = ArrayList<ValidationInfo>()

        // Counts builders in the model; Add Instance adds to the model directly, so this check
        // sees new instances without an apply.
        if (model.instancesBuilderList.isEmpty()) {
            list.add(ValidationInfo("There should be at least one instance added"))
        }

        // Explicitly handle the nullable case and use the variable.
        val configurationValidation = validateConfigurationName(configurationNameTextField?.component)
        if (configurationValidation != null) {
            list.add(configurationValidation)
        }

        return list
    }

    /**
     * Both overlay indices accept 0 and up, and text that does not parse is stored as 0.
     */
    private fun createOverlayDetailPanel(panel: Panel, overlayBuilder: DisplayOverlay.Builder) {
        with(panel) {
            row("VM Index:") {
                intTextField(0..Int.MAX_VALUE).bindText(
                    {overlayBuilder.vmIndex.toString()},
                    {text-> overlayBuilder.vmIndex=text.toIntOrNull()?:0}
                )
            }
            row("Display Index:") {
                intTextField(0..Int.MAX_VALUE).bindText(
                    {overlayBuilder.displayIndex.toString()},
                    {text->overlayBuilder.displayIndex=text.toIntOrNull()?:0}
                )
            }
        }
    }
}
