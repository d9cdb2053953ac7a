/*
 * Lets the user pick an existing Cog workspace or describe a new one, and writes the choice into
 * the shared ProjectImportModel. Construction builds the UI DSL panel, registers its validators,
 * subscribes to gcert change events and starts an asynchronous workspace load. A load lists
 * workspaces on the IO dispatcher, resolves each workspace's main repository path in child
 * coroutines and fills existingCogWorkspaces. It then rebuilds the combo box on the EDT and sets
 * the boolean properties that enable the group and show or hide the status rows. applyToModel runs
 * last: it takes the selected workspace or creates one through the Cog service, then copies its
 * alias, main repository path and the workspace itself into the model.
 */
package com.android.tools.asfp.wizard.projectimport.workspace

import com.android.tools.asfp.application.GcertChangeNotifier
import com.android.tools.asfp.application.GcertManager
import com.android.tools.asfp.project.CogWorkspace
import com.android.tools.asfp.wizard.projectimport.model.CogGitRepo
import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.google.idea.asfg.ext.plugin.IntelliJExtManager
import com.google.idea.blaze.ext.CogRequestBase
import com.google.idea.blaze.ext.CreateWorkspaceRequest
import com.google.idea.blaze.ext.DeleteWorkspaceRequest
import com.google.idea.blaze.ext.GetMainRepoRequest
import com.google.idea.blaze.ext.ListCogWorkspacesRequest
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.and
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.SeparatorComponent
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bind
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.util.SystemProperties
import com.intellij.util.ui.JBUI
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Panel visibility and enablement rules are built from the observable boolean properties below, so
 * setting one of them re-evaluates the matching rows.
 */
class CogWorkspaceOption(val model: ProjectImportModel) : AsfpWorkspaceOption {

    override val id: String = "CogWorkspaceOption"

    override val title: String = "CitC-on-Git (Beta)"

    override val description: String = "Create new or reuse existing Cog workspace"

    /**
     * Source of cogService, which is used here for the list, create, delete and main-repo calls.
     */
    private val extService = IntelliJExtManager.instance.service

    // Cache list of workspaces which will be listed in the Cog name combobox
    private val existingCogWorkspaces = ConcurrentHashMap<String, CogWorkspace>()

    /**
     * Backs the workspace combo box. updateCogNameComboBoxModel rebuilds it in descending mtime
     * order, so index 0 is the most recently modified workspace.
     */
    private val cogNameComboBoxModel = DefaultComboBoxModel<CogWorkspace>()

    /**
     * Assigned once in init. It is the parent for dialogs and the modality anchor for the runInEdt
     * calls.
     */
    private val rootPanel: DialogPanel

    override val uiComponent: DialogPanel
        get() = rootPanel

    // Show a warning if gcert has expired.
    private val isGcertValid = AtomicBooleanProperty(GcertManager.instance.hasProdAccess)

    // If cog is not installed, disable "Select Cog Workspace" group
    private val isCogInstalled = AtomicBooleanProperty(cogDir.isDirectory)

    // Show a warning if Cog workspace refresh fails
    private val isCogOk = AtomicBooleanProperty(true)

    /**
     * True while a load runs. loadCogWorkspaces uses it to refuse overlapping loads, and while it
     * is set the group is disabled and every warning row is hidden.
     */
    private val isLoadingWorkspaces = AtomicBooleanProperty(false)

    /**
     * Set after each load from whether existingCogWorkspaces ended up empty. It disables the name
     * and repository rows and shows the "No Cog workspaces found" row.
     */
    private val areWorkspacesEmpty = AtomicBooleanProperty(false)

    // True if "Use existing" is selected; false if "Create new" is selected
    private val isSelectingExistingWorkspace = AtomicBooleanProperty(true)

    /**
     * Assigned while the DSL builds the radio row, so it holds a value only after createRootPanel
     * has run.
     */
    private lateinit var createNewButton: Cell<JBRadioButton>

    /**
     * Shows the selected workspace's main repository path. It is assigned during panel building
     * and written by updateSelectedMainRepo.
     */
    private lateinit var selectedMainRepo: Cell<JLabel>

    /**
     * Order matters: validators need the built panel, and loadCogWorkspaces later reads rootPanel
     * and selectedMainRepo, which exist only after createRootPanel returns.
     */
    init {
        rootPanel = createRootPanel()
        rootPanel.registerValidators(model)
        registerListeners()
        loadCogWorkspaces()
    }

    private fun registerListeners() {
        // Uses the parent project's bus when there is one, else the application bus. The
        // connection is tied to model, so the subscription ends when model is disposed.
        val messageBus = model.parentProject?.messageBus ?: ApplicationManager.getApplication().messageBus
        messageBus.connect(model).subscribe(
            GcertChangeNotifier.TOPIC,
            object : GcertChangeNotifier {
                // Both events reload. After a refresh the list can be fetched; after expiry
                // loadCogWorkspaces returns early because isGcertValid is already false, so the
                // current list stays.
                override fun onGcertRefreshed() {
                    isGcertValid.set(true)
                    loadCogWorkspaces()
                }
                override fun onGcertExpired() {
                    isGcertValid.set(false)
                    loadCogWorkspaces()
                }
            }
        )
    }

    private fun createRootPanel(): DialogPanel {
        return panel {
            panel {
                // The whole group is usable only when Cog is installed, gcert is valid, the last
                // load succeeded and no load is running.
                group(title = "Select Cog Workspace") {
                    chooseNewOrExisting(this)
                    configureExistingWorkspace(this)
                    configureNewWorkspace(this)
                }.enabledIf(
                    isCogInstalled and
                    isGcertValid and
                    isCogOk and
                    !isLoadingWorkspaces
                )

                // Status rows sit outside the disabled group, so their links stay clickable.
                indent {
                    loadingWorkspaces(this)
                    warnCogNotInstalled(this)
                    warnGcertInvalid(this)
                    warnCogNotOk(this)
                }
            }
            cogDisclaimer(this)
        }
    }

    private fun chooseNewOrExisting(panel: Panel) {
        panel.buttonsGroup {
            row {
                // Only this button is observed. The two buttons share one group, so choosing
                // "Create new" deselects this one and the property still follows both choices.
                radioButton("Use existing", true)
                    .onChanged { isSelectingExistingWorkspace.set(it.isSelected) }
                createNewButton = radioButton("Create new", false)
            }.topGap(TopGap.SMALL)
                .bottomGap(BottomGap.SMALL)
        }.bind(model::shouldUseExistingCogWorkspace)
    }

    private fun configureExistingWorkspace(panel: Panel) {
        panel.panel {
            indent {
                row("Workspace name:") {
                    comboBox(cogNameComboBoxModel)
                        .applyToComponent {
                            // Shows only the workspace name; a null value renders as blank text.
                            renderer = object : SimpleListCellRenderer<CogWorkspace>() {
                                override fun customize(
                                    list: JList<out CogWorkspace>,
                                    value: CogWorkspace?,
                                    index: Int,
                                    selected: Boolean,
                                    hasFocus: Boolean
                                ) {
                                    text = value?.name
                                }
                            }
                        }
                        .align(AlignX.FILL)
                        .resizableColumn()
                        .bindItem(model::selectedCogWorkspace)
                        .onChanged {
                            // Refreshes the repository label from the new selection, keeping the
                            // Swing write on the event thread.
                            runInEdt { updateSelectedMainRepo(it.selectedItem as CogWorkspace?) }
                        }
                        .errorOnApply("") {
                            // Blocks apply only in "Use existing" mode when nothing is selected,
                            // for example after a load that found no workspaces.
                            isSelectingExistingWorkspace.get() && it.selectedItem == null
                        }
                    button("Delete") {
                        // The workspace is read when the button is clicked, so the delete request
                        // and the log message refer to it even if a reload replaces the list
                        // meanwhile.
                        val workspace = cogNameComboBoxModel.selectedItem as CogWorkspace
                        model.scope.launch(CoroutineExceptionHandler { _, e ->
                            LOG.warn("Failed to delete Cog workspace ${workspace.name}", e)
                        }) {
                            // The blocking service call runs on the IO dispatcher, off the UI
                            // thread.
                            withContext(Dispatchers.IO) {
                                extService.cogService.deleteWorkspace(
                                    DeleteWorkspaceRequest.newBuilder()
                                        .setRequestBase(CogRequestBase.newBuilder().setWorkspaceId(workspace.id).build())
                                        .build()
                                )
                            }
                        }.invokeOnCompletion {
                            // A null cause means success, so the list is reloaded to drop the
                            // deleted workspace. Otherwise the error dialog is shown on the EDT
                            // with the panel's modality, so it can appear over the wizard.
                            if (it == null) {
                                loadCogWorkspaces()
                            } else {
                                runInEdt(ModalityState.stateForComponent(rootPanel)) {
                                    Messages.showErrorDialog(
                                        rootPanel,
                                        "Check logs for more details.",
                                        "Failed to Delete Cog Workspace"
                                    )
                                }
                            }
                        }
                    }.align(AlignX.RIGHT)
                }
                row("Git repository:") {
                    selectedMainRepo = label("").align(AlignX.FILL)
                }
            }.enabledIf(!areWorkspacesEmpty)
            row {
                // Starts a load; it is ignored while one is running, or if Cog is missing or gcert
                // is invalid.
                button("Reload") { loadCogWorkspaces() }
            }.topGap(TopGap.SMALL)
            // The condition repeats the group's enablement flags, so this row appears only when
            // the load itself succeeded and returned nothing, not alongside another warning.
            row {
                icon(AllIcons.General.Error)
                    .gap(RightGap.SMALL)
                text("No Cog workspaces found! Please create a new one.")
            }.topGap(TopGap.SMALL)
                .visibleIf(
                    isCogInstalled and
                    isGcertValid and
                    isCogOk and
                    areWorkspacesEmpty and
                    !isLoadingWorkspaces
                )
        }.visibleIf(isSelectingExistingWorkspace)
    }

    private fun configureNewWorkspace(panel: Panel) {
        // Declared before the radio group so the URL and Branch rows below can bind their
        // visibility to this button once the group has assigned it.
        lateinit var newCustomGitRepo: Cell<JBRadioButton>
        panel.indent {
            row("Workspace name:") {
                textField()
                    .align(AlignX.FILL)
                    .applyToComponent {
                        emptyText.text = "Required"
                    }
                    .bindText(model::newCogWorkspaceName)
                    .errorOnApply("") {
                        // Checked only in "Create new" mode, so the hidden field never blocks
                        // apply while an existing workspace is chosen.
                        if (!isSelectingExistingWorkspace.get()) {
                            it.text.isBlank()
                        } else {
                            false
                        }
                    }
                    .errorOnApply("Workspace name is already used") {
                        if (!isSelectingExistingWorkspace.get()) {
                            // Compares the trimmed text with the names from the last load; for
                            // example " foo " collides with an existing "foo".
                            existingCogWorkspaces.keys.contains(it.text.trim())
                        } else {
                            false
                        }
                    }
            }
            // Each radio value is a CogGitRepo written into model.newCogGitRepoSelection. "Custom"
            // carries a null url, which createNewCogWorkspace takes as the cue to read the URL and
            // Branch fields.
            buttonsGroup(null, false) {
                row("Git repository:") { }
                indent {
                    row {
                        radioButton("Main (Internal)", CogGitRepo("internal.example/platform/superproject/main", null))
                        radioButton("Main (AOSP)", CogGitRepo("android/platform/superproject/main", null))
                        newCustomGitRepo = radioButton("Custom", CogGitRepo(null, null))
                    }
                }
            }.bind(model::newCogGitRepoSelection)

            indent {
                row("URL:") {
                    textField()
                        .align(AlignX.FILL)
                        .applyToComponent {
                            emptyText.text = "Required"
                        }
                        .bindText(model::newCogRepositoryUrl)
                        .errorOnApply("") {
                            if (!isSelectingExistingWorkspace.get()) {
                                // The URL is required only when "Custom" is selected in create
                                // mode. Branch has no check, and a blank branch means none.
                                newCustomGitRepo.component.isSelected && it.text.isBlank()
                            } else {
                                false
                            }
                        }
                }
                row("Branch:") {
                    textField().align(AlignX.FILL).bindText(model::newCogRepositoryBranch)
                }
            }.visibleIf(newCustomGitRepo.selected)
        }.visibleIf(!isSelectingExistingWorkspace)
    }

    private fun loadingWorkspaces(panel: Panel) {
        panel.row {
            icon(AllIcons.General.Information)
                .gap(RightGap.SMALL)
            text("Refreshing workspaces ...")
        }.topGap(TopGap.SMALL)
            .visibleIf(isLoadingWorkspaces)
    }

    private fun warnCogNotInstalled(panel: Panel) {
        panel.row {
            icon(AllIcons.General.Error)
                .gap(RightGap.SMALL)
            text("Cog is not available.")
                .gap(RightGap.SMALL)
            // The link only rechecks whether the Cog directory exists (see execCogInstallCommand)
            // and then reloads.
            link("Install") {
                installCog()
            }.applyToComponent {
                icon = AllIcons.Actions.Install
            }
        }.topGap(TopGap.SMALL)
            .visibleIf(!isCogInstalled and !isLoadingWorkspaces)
    }

    private fun warnGcertInvalid(panel: Panel) {
        panel.row {
            icon(AllIcons.General.Error)
                .gap(RightGap.SMALL)
            text("LOAS certs are not valid.")
                .gap(RightGap.SMALL)
            // refreshGcert leaves isGcertValid alone; this row hides once the gcert listener
            // reports a refresh.
            link("Refresh gcert") {
                refreshGcert()
            }.applyToComponent {
                icon = AllIcons.Actions.ForceRefresh
            }
        }.topGap(TopGap.SMALL)
            .visibleIf(!isGcertValid and !isLoadingWorkspaces)
    }

    /**
     * isCogOk is false only after a load that ended with an exception; "Retry" starts another
     * load.
     */
    private fun warnCogNotOk(panel: Panel) {
        panel.row {
            icon(AllIcons.General.Error)
                .gap(RightGap.SMALL)
            text("Failed to fetch Cog workspaces.")
                .gap(RightGap.SMALL)
            link("Retry") {
                loadCogWorkspaces()
            }.applyToComponent {
                icon = AllIcons.Actions.Rerun
            }
        }.topGap(TopGap.SMALL)
            .visibleIf(!isCogOk and !isLoadingWorkspaces)
    }

    private fun cogDisclaimer(panel: Panel) {
        panel.row {
            // The separator sits in a resizable row that takes the leftover height, which pushes
            // the disclaimer to the bottom of the panel.
            cell(
                SeparatorComponent(0, 0, JBUI.CurrentTheme.CustomFrameDecorations.separatorForeground(), null),
            ).align(AlignX.FILL).align(AlignY.BOTTOM) }
            .resizableRow()
        panel.row {
            comment(
                "<b><i> Disclaimer: </i></b> Cog support in ASfP is currently very limited and may not fit well into your use case. In the near future, we will be adding version control and CL management features, as well as reducing the latency of file system synchronization. For more information, please visit <a href=https://docs.example/asfp-cog>docs.example/asfp-cog</a>."
            ).align(AlignY.BOTTOM)
        }.bottomGap(BottomGap.MEDIUM)
    }

    /**
     * Runs every validator registered on the panel, including the errorOnApply checks above.
     */
    override fun validateAll(): List<ValidationInfo> {
        return rootPanel.validateAll()
    }

    override fun applyToModel(model: ProjectImportModel, parentComponent: JComponent) {
        // An existing workspace must be selected (the combo box's check asks for one); a new one is created first.
        val workspace =
            if (model.shouldUseExistingCogWorkspace) requireNotNull(model.selectedCogWorkspace)
            else createNewCogWorkspace(parentComponent)
        // createNewCogWorkspace reads the constructor's model, not this parameter, so the
        // new-workspace fields come from that object.
        model.projectName = workspace.alias
        model.repoDir = workspace.mainRepo
        model.activeCogWorkspace = workspace
    }

    /** Creates the Cog workspace the user specified, with its main repository. */
    private fun createNewCogWorkspace(parentComponent: JComponent): CogWorkspace {
        // A preset repository has a non-null url and is used as is. "Custom" has a null url, so a
        // repository is built from the text fields instead.
        val gitRepo = if (model.newCogGitRepoSelection.url != null) {
            model.newCogGitRepoSelection
        } else {
            // Sanitize values input from text fields
            val url = model.newCogRepositoryUrl.trim().removePrefix("https://").removePrefix("http://").takeIf { it.isNotBlank() }
            CogGitRepo(url, model.newCogRepositoryBranch.trim().takeIf { it.isNotBlank() })
        }
        return try {
            val request = CreateWorkspaceRequest.newBuilder()
                .setWorkspaceAlias(model.newCogWorkspaceName)
                .setGobRepoName(gitRepo.url!!)
            gitRepo.branch?.let { request.setRef(it) }
            // Creation returns only the id, so a second call keyed by that id is needed to find
            // the main repository path.
            val id = extService.cogService.createWorkspace(request.build()).workspaceId
            CogWorkspace(id, model.newCogWorkspaceName, getMainRepo(id, model.newCogWorkspaceName))
        } catch (e: Exception) {
            // A failure in either creation or the path lookup shows this dialog over
            // parentComponent before the exception propagates.
            Messages.showErrorDialog(
                parentComponent,
                "Please try again using a valid Git repository name and (optional) branch.",
                "Failed to Create Cog Workspace"
            )
            // Rethrown so the wizard stays on this step.
            throw e
        }
    }

    /**
     * A blocking service call, also run once per workspace during a load. Example: user u,
     * workspace ws and pathInWorkspace "a/b" give cogDir/cloud/u/ws/a/b.
     */
    private fun getMainRepo(id: String, name: String): Path {
        val request = GetMainRepoRequest.newBuilder()
            .setRequestBase(CogRequestBase.newBuilder().setWorkspaceId(id).build())
            .build();
        val response = extService.cogService.getMainRepo(request);
        return Path.of("${cogDir}/cloud/${SystemProperties.getUserName()}/$name").resolve(response.pathInWorkspace)
    }

    /**
     * Must run on the EDT because it changes a Swing model. It returns the newest workspace after
     * selecting it, or null when the map is empty. For example, mtimes 5, 9 and 7 are ordered 9,
     * 7, 5, and 9 is selected.
     */
    private fun updateCogNameComboBoxModel(): CogWorkspace? {
        cogNameComboBoxModel.removeAllElements()
        cogNameComboBoxModel.addAll(
            existingCogWorkspaces.values
                .sortedByDescending { it.mtime }
        )
        if (cogNameComboBoxModel.size == 0) return null
        return cogNameComboBoxModel.getElementAt(0).also {
            cogNameComboBoxModel.selectedItem = it
        }
    }

    private fun updateSelectedMainRepo(workspace: CogWorkspace?) {
        // A null workspace or a null mainRepo clears the label.
        selectedMainRepo.component.text = workspace?.mainRepo?.toString()
    }

    /**
     * In any of these early-return cases the flags and the list keep their previous values.
     */
    fun loadCogWorkspaces() {
        // Some early returns
        if (isLoadingWorkspaces.get()) return
        if (!isCogInstalled.get()) return
        if (!isGcertValid.get()) return

        // Proceed to load workspaces
        if (!isLoadingWorkspaces.compareAndSet(false, true)) return
        model.scope.launch(CoroutineExceptionHandler { _, e ->
            LOG.warn("Failed to load Cog workspaces", e)
        }) {
            withContext(Dispatchers.IO) {
                // The map is cleared only after the list call succeeds, so a failing call keeps
                // the previous entries.
                extService.cogService.listCogWorkspaces(ListCogWorkspacesRequest.getDefaultInstance()).workspacesList
            }.also {
                existingCogWorkspaces.clear()
            }.map {
                // One child coroutine per workspace does its own getMainRepo call, and joinAll
                // waits for all of them. Entries are keyed by name, so of two workspaces with the
                // same name only the last written stays. A failed lookup fails the whole load.
                launch {
                    existingCogWorkspaces[it.name] = CogWorkspace(it.id, it.name, getMainRepo(it.id, it.name), it.mtime)
                }
            }.joinAll()
        }.invokeOnCompletion {
            // Runs after both success and failure; the combo box is rebuilt from whatever the map
            // holds.
            runInEdt(ModalityState.stateForComponent(rootPanel)) {
                updateSelectedMainRepo(updateCogNameComboBoxModel())
            }
            isCogOk.set(it == null)
            areWorkspacesEmpty.set(existingCogWorkspaces.isEmpty())
            // Cleared last, so the group re-enables only after isCogOk and areWorkspacesEmpty hold
            // this load's results.
            isLoadingWorkspaces.set(false)
        }
    }

    private fun installCog() {
        model.scope.launch {
            // The result reports only whether the Cog directory now exists, and it decides whether
            // the following load proceeds.
            isCogInstalled.set(execCogInstallCommand())
            loadCogWorkspaces()
        }
    }

    private suspend fun execCogInstallCommand(): Boolean {
        return withContext(Dispatchers.IO) {
            cogDir.isDirectory
        }
    }

    private fun refreshGcert() {
        model.scope.launch {
            // The outcome arrives through GcertChangeNotifier, whose listener updates isGcertValid
            // and reloads.
            GcertManager.instance.refreshGcert()
        }
    }

    companion object {
        /**
         * The getter looks up the logger on each use.
         */
        private val LOG: Logger
            get() = logger<CogWorkspaceOption>()

        /**
         * Root of the Cog file system: its existence is the installed check, and it prefixes every
         * main repository path.
         */
        private val cogDir = File("/google/cog")
    }
}
