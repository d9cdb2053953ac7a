/*
 * Lets the import wizard pick an existing Cog workspace or describe a new one, keeping the form in
 * sync with workspace data fetched through the ext service's Cog API. Observable boolean
 * properties hold the shared state: gcert validity, Cog presence, the last fetch's outcome,
 * loading, an empty list, and the existing-vs-new choice. The DSL panel binds them with enabledIf
 * and visibleIf, so setting a property updates the UI without further calls. loadCogWorkspaces
 * lists workspaces off the EDT, resolves each main repo concurrently into a shared map, then
 * refills the combo box on the EDT. Gcert events, Reload, Retry, deletion and installation all end
 * in that method.
 */
package com.android.tools.asfp.wizard.projectimport.workspace

import com.android.tools.asfp.application.GcertChangeNotifier
import com.android.tools.asfp.application.GcertManager
import com.android.tools.asfp.project.CogWorkspace
import com.android.tools.asfp.wizard.projectimport.model.CogGitRepo
import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.google.idea.asfg.ext.core.IntelliJExtService
import com.google.idea.asfg.ext.plugin.IntelliJExtManager
import com.google.idea.blaze.ext.CogRequestBase
import com.google.idea.blaze.ext.DeleteCogWorkspaceRequest
import com.google.idea.blaze.ext.GetMainRepoRequest
import com.google.idea.blaze.ext.ListCogWorkspacesRequest
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.diagnostic.Logger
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
import javax.swing.JLabel
import javax.swing.JList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Relies on the model for the coroutine scope, the optional parent project, the Disposable that
 * owns the message-bus connection, and the bound form fields.
 */
class CogWorkspaceOption(val model: ProjectImportModel) : AsfpWorkspaceOption {

    companion object {
        private val LOG = Logger.getInstance(CogWorkspaceOption::class.java)
        /**
         * Checked once at construction to seed isCogInstalled; afterwards only installCog changes
         * that flag.
         */
        private val cogDir = File("/google/cog")
    }

    private val extService: IntelliJExtService = IntelliJExtManager.getInstance().getService()
    /**
     * Keyed by workspace name, so the new-name duplicate check is a key lookup; writes come from
     * concurrent child coroutines.
     */
    internal val existingCogWorkspaces = ConcurrentHashMap<String, CogWorkspace>()
    /**
     * Refilled only by updateCogNameComboBoxModel, from the map's values.
     */
    private val cogNameComboBoxModel = DefaultComboBoxModel<CogWorkspace>()

    /**
     * Seeded from GcertManager; later changed only by the gcert notifier callbacks.
     */
    private val isGcertValid = AtomicBooleanProperty(GcertManager.getInstance().hasProdAccess)
    private val isCogInstalled = AtomicBooleanProperty(cogDir.isDirectory)
    /**
     * Starts true so the fetch-failure warning stays hidden until a load actually fails.
     */
    private val isCogOk = AtomicBooleanProperty(true)
    private val isLoadingWorkspaces = AtomicBooleanProperty(false)
    /**
     * Starts false so the "no workspaces" message stays hidden before the first load completes.
     */
    private val areWorkspacesEmpty = AtomicBooleanProperty(false)
    /**
     * Chooses which sub-panel is visible and which errorOnApply rules fire; only the "Use
     * existing" radio's onChanged updates it.
     */
    private val isSelectingExistingWorkspace = AtomicBooleanProperty(true)

    /**
     * Declared after the flag properties because the panel's enabledIf/visibleIf predicates read
     * them during construction; building it also assigns the lateinit cells below.
     */
    private val rootPanel: DialogPanel = createRootPanel().apply {
        registerValidators(model)
    }

    /**
     * Assigned while createRootPanel builds the rows, so it exists before any
     * updateSelectedMainRepo call.
     */
    private lateinit var selectedMainRepo: Cell<JLabel>
    private lateinit var createNewButton: Cell<JBRadioButton>

    override fun getId(): String = "CogWorkspaceOption"

    override fun getTitle(): String = "CitC-on-Git (Beta)"

    override fun getDescription(): String = "Create new or reuse existing Cog workspace"

    override fun getUiComponent(): DialogPanel = rootPanel

    override fun validateAll(): List<ValidationInfo> = rootPanel.validateAll()

    /**
     * Runs after every property initializer, so the panel and its cells already exist when
     * listeners or the first load can touch them.
     */
    init {
        registerListeners()
        loadCogWorkspaces()
    }

    private fun registerListeners() {
        // Uses the project bus when a parent project exists; connecting with the model as parent
        // disposes the subscription with the model.
        val messageBus = model.parentProject?.messageBus ?: ApplicationManager.getApplication().messageBus
        val connection = messageBus.connect(model)
        connection.subscribe(
            GcertChangeNotifier.TOPIC,
            object : GcertChangeNotifier {
                // Marks certs valid before reloading, so the reload's gcert guard passes.
                override fun onGcertRefreshed() {
                    isGcertValid.set(true)
                    loadCogWorkspaces()
                }

                // After clearing the flag, the following loadCogWorkspaces call returns at its
                // gcert guard without fetching.
                override fun onGcertExpired() {
                    isGcertValid.set(false)
                    loadCogWorkspaces()
                }
            }
        )
    }

    /**
     * Returns without fetching while a load runs, while Cog is absent, or while gcert is invalid.
     */
    fun loadCogWorkspaces() {
        if (isLoadingWorkspaces.get()) return
        if (!isCogInstalled.get()) return
        if (!isGcertValid.get()) return
        // The earlier get is only a fast path; this atomic claim lets exactly one of two racing
        // callers start a load.
        if (!isLoadingWorkspaces.compareAndSet(false, true)) return

        // Only logs; the failure still reaches invokeOnCompletion as a non-null throwable, which
        // clears isCogOk.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            LOG.warn("Failed to load Cog workspaces", throwable)
        }
        model.scope.launch(exceptionHandler) {
            val workspaces = withContext(Dispatchers.IO) {
                extService.cogService.listCogWorkspaces(
                    ListCogWorkspacesRequest.newBuilder()
                        .setRequestBase(CogRequestBase.newBuilder().build())
                        .build()
                ).workspacesList
            }
            // Cleared only after the list call returns, so if listing throws the previous entries
            // stay in the map.
            existingCogWorkspaces.clear()
            // Resolves the main repository of every workspace concurrently.
            workspaces.map { workspace ->
                launch {
                    // A name seen twice keeps whichever write lands last. If one getMainRepo
                    // throws, the failing child cancels the parent and its siblings, and entries
                    // already written remain.
                    existingCogWorkspaces[workspace.name] =
                        CogWorkspace(workspace.id, workspace.name, getMainRepo(workspace.id, workspace.name))
                }
            }.joinAll()
        }.invokeOnCompletion { throwable ->
            runInEdt(ModalityState.stateForComponent(rootPanel)) {
                // Posted with the panel's modality state so it runs while the wizard dialog is
                // modal; it selects the first workspace and shows its repo path.
                updateSelectedMainRepo(updateCogNameComboBoxModel())
            }
            // Any throwable, cancellation included, marks the fetch as failed; isLoadingWorkspaces
            // is cleared last, re-enabling the group and allowing the next load.
            isCogOk.set(throwable == null)
            areWorkspacesEmpty.set(existingCogWorkspaces.isEmpty())
            isLoadingWorkspaces.set(false)
        }
    }

    /**
     * The selection group is enabled only when Cog is present, gcert is valid, the last fetch
     * succeeded and no load runs; the indented rows show why it is disabled.
     */
    private fun createRootPanel(): DialogPanel = panel {
        panel {
            group("Select Cog Workspace") {
                chooseNewOrExisting()
                configureExistingWorkspace()
                configureNewWorkspace()
            }.enabledIf(isCogInstalled and isGcertValid and isCogOk and isLoadingWorkspaces.not())
            indent {
                loadingWorkspaces()
                warnCogNotInstalled()
                warnGcertInvalid()
                warnCogNotOk()
            }
        }
        cogDisclaimer()
    }

    private fun Panel.chooseNewOrExisting() {
        buttonsGroup {
            row {
                // Only this button's change updates the flag; selecting "Create new" deselects it,
                // which sets the flag to false.
                radioButton("Use existing", value = true).onChanged { isSelectingExistingWorkspace.set(it.isSelected) }
                createNewButton = radioButton("Create new", value = false)
            }.topGap(TopGap.SMALL).bottomGap(BottomGap.SMALL)
        }.bind(model::chooseNewOrExisting)
    }

    private fun Panel.configureExistingWorkspace() {
        panel {
            indent {
                row("Workspace name:") {
                    comboBox(cogNameComboBoxModel)
                        .applyToComponent {
                            setRenderer(object : SimpleListCellRenderer<CogWorkspace>() {
                                override fun customize(
                                    list: JList<out CogWorkspace>,
                                    value: CogWorkspace?,
                                    index: Int,
                                    selected: Boolean,
                                    hasFocus: Boolean
                                ) {
                                    // Shows only the workspace name; a null value leaves the text
                                    // empty.
                                    text = value?.name
                                }
                            })
                        }
                        .align(AlignX.FILL)
                        .resizableColumn()
                        .bindItem(model::workspaceItem)
                        .onChanged { runInEdt { updateSelectedMainRepo(workspace = it.selectedItem as CogWorkspace?) } }
                        .errorOnApply("") { isSelectingExistingWorkspace.get() && it.selectedItem == null }
                    // Deletes the selected workspace on IO; on success the list is reloaded, and
                    // on failure an error dialog points to the log written by the handler.
                    button("Delete") {
                        val workspace = cogNameComboBoxModel.selectedItem as CogWorkspace
                        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
                            LOG.warn("Failed to delete Cog workspace ${workspace.name}", throwable)
                        }
                        model.scope.launch(exceptionHandler) {
                            withContext(Dispatchers.IO) {
                                extService.cogService.deleteCogWorkspace(
                                    DeleteCogWorkspaceRequest.newBuilder()
                                        .setRequestBase(CogRequestBase.newBuilder().setWorkspaceId(workspace.id).build())
                                        .build()
                                )
                            }
                        }.invokeOnCompletion { throwable ->
                            if (throwable == null) loadCogWorkspaces() else {
                                // Posted to the EDT with the panel's modality so the dialog can
                                // appear over the modal wizard.
                                runInEdt(ModalityState.stateForComponent(rootPanel)) {
                                    Messages.showErrorDialog(rootPanel, "Check logs for more details.", "Failed to Delete Cog Workspace")
                                }
                            }
                        }
                    }.align(AlignX.RIGHT)
                }
                row("Git repository:") {
                    // Text is set only by updateSelectedMainRepo, from the chosen workspace's main
                    // repo.
                    selectedMainRepo = label("").align(AlignX.FILL)
                }
            }.enabledIf(areWorkspacesEmpty.not())
            row {
                // Does nothing while a load is already running, per the guards in
                // loadCogWorkspaces.
                button("Reload") { loadCogWorkspaces() }
            }.topGap(TopGap.SMALL)
            row {
                icon(AllIcons.General.Error).gap(RightGap.SMALL)
                text("No Cog workspaces found! Please create a new one.")
            }.topGap(TopGap.SMALL)
                .visibleIf(isCogInstalled and isGcertValid and isCogOk and areWorkspacesEmpty and isLoadingWorkspaces.not())
        }.visibleIf(isSelectingExistingWorkspace)
    }

    private fun Panel.configureNewWorkspace() {
        // Assigned inside the buttons group before the URL row's error check and the visibleIf
        // below read it, so the build order of these rows matters.
        lateinit var newCustomGitRepo: Cell<JBRadioButton>
        indent {
            row("Workspace name:") {
                textField()
                    .align(AlignX.FILL)
                    .applyToComponent { emptyText.text = "Required" }
                    .bindText(model::workspaceName)
                    .errorOnApply("") { isSelectingExistingWorkspace.not().get() && it.text.isBlank() }
                    .errorOnApply("Workspace name is already used") {
                        // The text is trimmed before the lookup, so " ws " conflicts with an
                        // existing workspace named "ws".
                        isSelectingExistingWorkspace.not().get() && existingCogWorkspaces.keys.contains(it.text.trim())
                    }
            }
            buttonsGroup(indent = false) {
                row("Git repository:") { }
                indent {
                    row {
                        // The bound buttons group matches model.newCustomGitRepo against these
                        // radio values to decide which one starts selected.
                        radioButton("Main (Internal)", CogGitRepo("review.example/platform/superproject/main", null))
                        radioButton("Main (AOSP)", CogGitRepo("android/platform/superproject/main", null))
                        // Carries null fields; for this choice the URL and branch come from the
                        // text fields below.
                        newCustomGitRepo = radioButton("Custom", CogGitRepo(null, null))
                    }
                }
            }.bind(model::newCustomGitRepo)
            indent {
                row("URL:") {
                    // Required only when creating a new workspace with Custom selected; in every
                    // other case a blank URL passes.
                    textField().align(AlignX.FILL)
                        .applyToComponent { emptyText.text = "Required" }
                        .bindText(model::repoUrl)
                        .errorOnApply("") { isSelectingExistingWorkspace.not().get() && newCustomGitRepo.component.isSelected && it.text.isBlank() }
                }
                row("Branch:") {
                    // Has no validation, so a blank branch is accepted.
                    textField().align(AlignX.FILL)
                        .bindText(model::repoBranch)
                }
            }.visibleIf(newCustomGitRepo.selected)
        }.visibleIf(isSelectingExistingWorkspace.not())
    }

    /**
     * Shown for the whole load, while the warning rows below are hidden.
     */
    private fun Panel.loadingWorkspaces() {
        row {
            icon(AllIcons.General.Information).gap(RightGap.SMALL)
            text("Refreshing workspaces ...")
        }.topGap(TopGap.SMALL).visibleIf(isLoadingWorkspaces)
    }

    private fun Panel.warnCogNotInstalled() {
        row {
            icon(AllIcons.General.Error).gap(RightGap.SMALL)
            text("Cog is not available.").gap(RightGap.SMALL)
            // Runs installCog, which re-checks installation and then reloads.
            link("Install") { installCog() }.applyToComponent { setIcon(AllIcons.Actions.Install) }
        }.topGap(TopGap.SMALL).visibleIf(isCogInstalled.not() and isLoadingWorkspaces.not())
    }

    private fun Panel.warnGcertInvalid() {
        row {
            icon(AllIcons.General.Error).gap(RightGap.SMALL)
            text("LOAS certs are not valid.").gap(RightGap.SMALL)
            // Starts a gcert refresh; the flag changes only through the notifier callbacks.
            link("Refresh gcert") { refreshGcert() }.applyToComponent { setIcon(AllIcons.Actions.ForceRefresh) }
        }.topGap(TopGap.SMALL).visibleIf(isGcertValid.not() and isLoadingWorkspaces.not())
    }

    private fun Panel.warnCogNotOk() {
        row {
            icon(AllIcons.General.Error).gap(RightGap.SMALL)
            text("Failed to fetch Cog workspaces.").gap(RightGap.SMALL)
            // Calls loadCogWorkspaces again; it is visible only after a failed load has finished.
            link("Retry") { loadCogWorkspaces() }.applyToComponent { setIcon(AllIcons.Actions.Rerun) }
        }.topGap(TopGap.SMALL).visibleIf(isCogOk.not() and isLoadingWorkspaces.not())
    }

    private fun Panel.cogDisclaimer() {
        row {
            // The separator's resizable row takes the spare height, which pushes the disclaimer to
            // the bottom.
            cell(SeparatorComponent(0, 0, JBUI.CurrentTheme.CustomFrameDecorations.separatorForeground(), null))
                .align(AlignX.FILL).align(AlignY.BOTTOM)
        }.resizableRow()
        row {
            comment("<b><i> Disclaimer: </i></b> Cog support in ASfP is currently very " +
                    "limited and may not fit well into your use case. In the near future, we " +
                    "will be adding version control and CL management features, as well as reducing " +
                    "the latency of file system synchronization. For more information, please visit " +
                    "<a href=https://docs.example/asfp-cog>docs.example/asfp-cog</a>.")
                .align(AlignY.BOTTOM)
        }.bottomGap(BottomGap.MEDIUM)
    }

    /**
     * Blocking call. The result joins the user's directory under the cloud path with the workspace
     * name, then resolves pathInWorkspace. For user "u", name "ws" and pathInWorkspace "a/b" it
     * gives .../cloud/u/ws/a/b; an absolute pathInWorkspace is returned as is.
     */
    private fun getMainRepo(id: String, name: String): Path {
        val req = GetMainRepoRequest.newBuilder().setRequestBase(
            CogRequestBase.newBuilder().setWorkspaceId(id).build()
        ).build()
        val res = extService.cogService.getMainRepo(req)
        return Path.of("/google/cog/cloud/${SystemProperties.getUserName()}/$name").resolve(res.pathInWorkspace)
    }

    /**
     * Sorts by name descending, so names "b", "c", "a" become c, b, a and "c" is selected. An
     * empty map leaves nothing selected and returns null.
     */
    private fun updateCogNameComboBoxModel(): CogWorkspace? {
        cogNameComboBoxModel.removeAllElements()
        cogNameComboBoxModel.addAll(
            existingCogWorkspaces.values.sortedByDescending { it.name }
        )
        if (cogNameComboBoxModel.size < 1) return null
        val firstSelection = cogNameComboBoxModel.getElementAt(0)
        cogNameComboBoxModel.selectedItem = firstSelection
        return firstSelection
    }

    private fun updateSelectedMainRepo(workspace: CogWorkspace?) {
        // A null workspace or repo sets the label text to null, clearing it.
        selectedMainRepo.component.text = workspace?.mainRepo?.toString()
    }

    private fun installCog() {
        // The reload proceeds only if the install reported success; otherwise it stops at the
        // install guard.
        model.scope.launch {
            isCogInstalled.set(execCogInstallCommand())
            loadCogWorkspaces()
        }
    }

    /**
     * Moves the blocking runCogInstall off the caller's dispatcher onto IO.
     */
    private suspend fun execCogInstallCommand(): Boolean = withContext(Dispatchers.IO) {
        runCogInstall()
    }

    /**
     * Launches the refresh without reading a result.
     */
    private fun refreshGcert() {
        model.scope.launch {
            performGcertRefresh()
        }
    }
}
