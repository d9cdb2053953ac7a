/*
 * Shows a journey file as editable cards and keeps the file and the cards in step. Each edit
 * updates JourneysEditorViewModel at once, and XmlTagUpdater writes it into the file's XML tags on
 * a background IO scope, while any change to the file's document reloads the model. The isEditing
 * flag is raised while typed text differs from the model and dropped on commit, blur or a
 * structural change. Test-suite and execution events from the project's message bus feed results
 * into the model, and Run finds or creates a run configuration and starts it.
 */
package com.android.studio.ml.journeys

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import com.android.studio.ml.journeys.gradle.JourneysRunConfiguration
import com.android.studio.ml.journeys.gradle.JourneysRunConfigurationType
import com.android.studio.ml.journeys.run.JourneysRunToken
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import com.android.studio.ml.journeys.view.SimpleKeyMap
import com.android.studio.ml.journeys.view.compose.JourneysEditorUI
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.intellij.execution.ExecutionManager
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jetbrains.jewel.bridge.JewelComposePanel

/**
 * The Journeys editor of a journey file: its name, description and actions as editable cards, each change written
 * into the file's tags; the file's run results are shown on the cards.
 */
class JourneysEditor private constructor(private val project: Project, private val file: VirtualFile) :
  UserDataHolderBase(), FileEditor, JourneysEditorViewListener {

  /**
   * SupervisorJob keeps one failed reload or tag write from cancelling the scope's other jobs; the
   * scope ends in dispose.
   */
  private val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** The project system's way of running journeys, when exactly one applies. */
  private val token: JourneysRunToken<AndroidProjectSystem>? =
    JourneysRunToken.EP_NAME.extensionList.filter { it.isApplicable(project.getProjectSystem()) }.singleOrNull()

  val model = JourneysEditorViewModel(project, file, token)

  private val tagUpdater = XmlTagUpdater(project, file)

  /**
   * Lazy, so the Compose panel is built on the first getComponent or getPreferredFocusedComponent
   * call, after init has run.
   */
  private val panel: JComponent by lazy {
    JewelComposePanel {
      JourneysEditorUI(Modifier.fillMaxSize(), model, this@JourneysEditor, SimpleKeyMap())
    }
  }

  init {
    // Null when the file lies in no module; then the execution listener is not subscribed and
    // runOnDevice returns early.
    val module = ModuleUtilCore.findModuleForFile(file, project)
    model.onModuleLoaded(module)
    // The file's text may change in the text editor beside this one or through the tags written from here.
    FileDocumentManager.getInstance().getDocument(file)?.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        // Any change, including those the tag updater writes from this editor, launches a fresh
        // reload of the model in the background.
        workerScope.launch { model.refreshData() }
      }
    }, this)
    // Connected with this editor as parent, so every subscription ends when the editor is
    // disposed.
    val connection = project.messageBus.connect(this)
    connection.subscribe(AndroidTestSuiteView.ANDROID_TEST_SUITE_TOPIC, JourneysAndroidTestResultsListener(file, model))
    // Both listeners get each test suite event on the topic.
    connection.subscribe(AndroidTestSuiteView.ANDROID_TEST_SUITE_TOPIC, LegacyJourneysAndroidTestResultsListener(file, model))
    if (token != null && module != null) {
      connection.subscribe(ExecutionManager.EXECUTION_TOPIC, JourneysExecutionListener(file, module, model, workerScope, token))
    }
    // First load of the cards; later loads come from the document listener.
    workerScope.launch { model.refreshData() }
  }

  /**
   * The flag is set only while the typed name differs from the stored one.
   */
  override fun nameTextUpdated(text: String) {
    model.isEditing = text != model.name.value
  }

  override fun nameTextUpdatedWriteToModel(text: String) {
    // An unchanged name writes nothing to the file.
    if (text == model.name.value) return
    model.updateName(text)
    workerScope.launch {
      tagUpdater.updateJourneyName(text)
      // Cleared only after the tag write finishes.
      model.isEditing = false
    }
  }

  override fun descriptionTextUpdated(text: String) {
    model.isEditing = text != model.description.value
  }

  override fun descriptionTextUpdatedWriteToModel(text: String) {
    if (text == model.description.value) return
    model.updateDescription(text)
    workerScope.launch {
      tagUpdater.updateDescription(text)
      model.isEditing = false
    }
  }

  override fun editorHasFocus(hasFocus: Boolean) {
    if (!hasFocus) model.isEditing = false
  }

  override fun addNewActionAt(index: Int) {
    model.addEmptyAction(index)
    workerScope.launch { tagUpdater.addNewActionToFileAt(index) }
  }

  override fun addNewActionWithText(text: String) {
    model.updateEmptyOrAppendActionData(text)
    workerScope.launch { tagUpdater.updateEmptyOrAddNewActionToFile(text) }
  }

  /**
   * Only the model changes here: the file already got the text while typing, through
   * actionValueUpdatedWriteToFile.
   */
  override fun actionValueUpdatedWriteToModel(index: Int, text: String) {
    model.isEditing = false
    model.updateActionValue(index, text)
  }

  override suspend fun actionValueUpdatedWriteToFile(index: Int, text: String) {
    // The file follows the typing; the cards are not rebuilt from it until the field loses focus.
    model.isEditing = true
    tagUpdater.updateActionTagValue(index, text)
  }

  override fun moveAction(text: String, fromIndex: Int, toIndex: Int) {
    model.isEditing = false
    // The card's current text is stored before the move, so an edit not yet committed moves with
    // it.
    model.updateActionValue(fromIndex, text)
    model.moveActionData(fromIndex, toIndex)
    workerScope.launch { tagUpdater.moveAction(fromIndex, toIndex) }
  }

  override fun removeAction(index: Int) {
    model.isEditing = false
    model.removeActionData(index)
    workerScope.launch { tagUpdater.removeAction(index) }
  }

  override fun onPromptSelected(index: Int?) = model.onPromptSelected(index)

  /** Shows the action's tag in the file's text. */
  override fun onNavigateActionClicked(action: ActionData) {
    val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: return
    // indexOf gives -1 when the prompt text is not found, and the caret then goes to offset 0;
    // with repeated prompts the first copy is shown.
    OpenFileDescriptor(project, file, text.indexOf(action.rawPrompt).coerceAtLeast(0)).navigate(true)
  }

  override fun resetTestResults() = model.resetTestResults()

  /**
   * Runs the journey with its run configuration (the one the project system's run token knows for this file, else a
   * new one); without a token the Run button is disabled and says why.
   */
  override fun runOnDevice() {
    val module = model.module.value
    // Returns silently when the button is disabled, no token applies or the file has no module.
    if (!model.isRunButtonEnabled.value || token == null || module == null) return
    if (!JourneyUtils.checkIfUserIsLoggedIntoGeminiPlugin(project)) return
    val runManager = RunManager.getInstance(project)
    // An existing configuration that the token matches to this file and module is reused.
    // Otherwise one named after the file without its extension is created, pointed at the journey
    // and added.
    val settings = runManager.allSettings.firstOrNull { token.isRunConfigurationForJourneyFile(it.configuration, file, module) }
      ?: runManager.createConfiguration(file.nameWithoutExtension, JourneysRunConfigurationType::class.java).also {
        (it.configuration as JourneysRunConfiguration).setJourney(file, module)
        runManager.addConfiguration(it)
      }
    // Made the selected configuration before it runs with the default Run executor.
    runManager.selectedConfiguration = settings
    ProgramRunnerUtil.executeConfiguration(settings, DefaultRunExecutor.getRunExecutorInstance())
  }

  /** The on-device recorder's session is not part of this program: the Record button only shows with its flag. */
  override fun onStartRecorder() {}

  override fun onStopRecorder() {}

  override fun getComponent(): JComponent = panel

  override fun getPreferredFocusedComponent(): JComponent = panel

  override fun getName(): String = "Journeys"

  override fun getFile(): VirtualFile = file

  /**
   * Always false: every edit goes straight into the file's document.
   */
  override fun isModified(): Boolean = false

  override fun isValid(): Boolean = file.isValid

  override fun addPropertyChangeListener(listener: PropertyChangeListener) {}

  override fun removePropertyChangeListener(listener: PropertyChangeListener) {}

  /**
   * Cancels pending reloads and tag writes. The document listener and bus subscriptions end with
   * the editor's disposal, since they were registered with it.
   */
  override fun dispose() = workerScope.cancel()

  companion object {
    @JvmStatic fun create(project: Project, file: VirtualFile): JourneysEditor = JourneysEditor(project, file)
  }
}
