/*
 * Keeps the Compose state behind an editor for one journey XML file: its name, description,
 * ordered action prompts and per-action test results for a run. refreshData reads the file through
 * PSI and DOM inside read actions, builds a JourneyModel and copies it into state. Each edit
 * builds a new list and reassigns it so observers see the change. During a run, test callbacks
 * update results keyed by action index only while a run is active and results are not being
 * ignored. Derived states compute whether the run button is enabled and which tooltip explains why
 * not.
 */
package com.android.studio.ml.journeys

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf

import com.android.annotations.concurrency.WorkerThread
import com.android.studio.ml.journeys.recorder.RecorderService
import com.android.studio.ml.journeys.run.JourneysRunToken
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.xml.DomManager

import org.jetbrains.android.util.AndroidBundle.message

class JourneysEditorViewModel(
  private val project: Project,
  private val file: VirtualFile,
  private val token: JourneysRunToken<AndroidProjectSystem>?
) {

  data class JourneyModel(
    val name: String?, val description: String?, val actions: List<ActionData>
  )

  var module: MutableState<Module?> = mutableStateOf(null)
  var isLoading = mutableStateOf(true)
  var syncErrorMessage = mutableStateOf<String?>(null)
  /**
   * While true, refreshData returns before parsing, so file content does not overwrite unsaved
   * edits.
   */
  var isEditing = false
  var name = mutableStateOf("")
  var description = mutableStateOf("")
  val actionValueList: MutableState<List<ActionData>> = mutableStateOf(emptyList())
  /**
   * Set to wall-clock milliseconds each time parsed data is applied.
   */
  var lastDataRefresh = mutableLongStateOf(0L)
  /**
   * Keyed by action index; resetTestResults rebuilds it with one entry per current action.
   */
  val testResults = mutableStateOf<Map<Int, TestResult>>(emptyMap())
  val isRunning = mutableStateOf(false)
  var recorderRunningState = RecorderService.getInstance(project).runningState
  val selectedPromptIndex = mutableStateOf<Int?>(value = null)
  private val isProjectIndexing: MutableState<Boolean> = mutableStateOf(false)
  val isRunButtonEnabled: State<Boolean> = derivedStateOf {
    token != null && module.value != null && !isProjectIndexing.value && actionValueList.value.isNotEmpty()
  }
  /**
   * The order of the branches picks the reason shown when several apply; with no token and no
   * module, the build message wins.
   */
  val runButtonTooltipText: State<String> = derivedStateOf {
    when {
      token == null -> message("android.journeys.editor.toolbar.run.button.tooltip.disabled.build")
      module.value == null -> message("android.journeys.editor.toolbar.run.button.tooltip.disabled.module")
      isProjectIndexing.value -> message("android.journeys.editor.toolbar.run.button.tooltip.disabled.indexing")
      actionValueList.value.isEmpty() -> message("android.journeys.editor.toolbar.run.button.tooltip.disabled.empty")
      else -> message("android.journeys.editor.toolbar.run.button.tooltip.enabled")
    }
  }
  /**
   * Set by resetTestResults and cleared only in onRunStarted, so callbacks arriving after an edit
   * or reset are dropped until the next run starts.
   */
  private var shouldIgnoreTestData = false
  val hasTestResults: State<Boolean> = derivedStateOf {
    // True once any action has artifacts or a status other than NONE.
    testResults.value.values.any { it.artifacts.isNotEmpty() || it.testStatus != TestStatus.NONE }
  }

  /** Reloads the journey data into the ViewModel. */
  @WorkerThread
  suspend fun refreshData() {
    // Clear any previous sync errors
    if (syncErrorMessage.value != null) {
      syncErrorMessage.value = null
      isLoading.value = syncErrorMessage.value != null
    }

    // PSI lookup needs a read action; a file that is not XML becomes null.
    val xmlFile = readAction {
      val file = PsiManager.getInstance(project).findFile(file)
      if (file is XmlFile) file else null
    }

    if (xmlFile == null) {
      syncErrorMessage.value = message("android.journeys.editor.error.loading.file")
      isLoading.value = false
      return
    }

    // Do not refresh data if user has unsaved edits
    if (isEditing) {
      return
    }

    val journeyModel = readAction { parseJourneyFromXml(xmlFile) }

    // Null when the DOM manager yields no root element for the file.
    if (journeyModel == null) {
      syncErrorMessage.value = message("android.journeys.editor.error.parsing.file")
      isLoading.value = false
      return
    }

    resetJourneyState(journeyModel)
    isLoading.value = false
  }

  @RequiresReadLock
  private fun parseJourneyFromXml(xmlFile: XmlFile): JourneyModel? {
    val fileElement = DomManager.getDomManager(project).getFileElement(xmlFile, JourneyDomElement::class.java)
    return fileElement?.rootElement?.let { journeyDom ->
      // Extract data from the DOM element
      val name = journeyDom.name.value ?: ""
      val description = journeyDom.description.value ?: ""
      // Every parsed action gets type ACTION and trimmed text.
      val actions = journeyDom.actions.items.map { ActionData(Action.ACTION, it.value.trim()) }

      JourneyModel(name, description, actions)
    }
  }

  private fun resetJourneyState(journeyModel: JourneyModel) {
    // Update the state with the parsed data
    name.value = journeyModel.name ?: ""
    description.value = journeyModel.description ?: ""
    val oldActionsList = actionValueList.value
    // Results are reset only when the action list differs by equals, so a refresh that only
    // changes the name or description keeps them.
    if(oldActionsList != journeyModel.actions) {
      actionValueList.value = journeyModel.actions
      resetTestResults()
    }
    lastDataRefresh.longValue = System.currentTimeMillis()
  }

  @WorkerThread
  fun onModuleLoaded(module: Module?) {
    this.module.value = module
  }

  /** Prepend an empty action at the specified index. */
  @WorkerThread
  fun addEmptyAction(index: Int) {
    // index must be in 0..size.
    val list = actionValueList.value.toMutableList()
    list.add(index, ActionData(Action.ACTION, ""))
    actionValueList.value = list
    resetTestResults()
  }

  @WorkerThread
  fun appendActionData(text: String) {
    // Test results are not reset, so the new index has no entry and status updates for it are
    // ignored.
    actionValueList.value =  actionValueList.value + ActionData(Action.ACTION, text)
  }

  @WorkerThread
  fun updateEmptyOrAppendActionData(text: String) {
    val actionValuesReversed = actionValueList.value.reversed()
    // Example: [a, "", ""] reversed is ["", "", a], so this is 2 and indexToReplace is 3 - 2 = 1,
    // the first blank of the trailing run. If the last action is non-blank this is 0, and the text
    // is appended.
    val firstNonEmptyFromEnd = actionValuesReversed.indexOfFirst { it.rawPrompt.isNotBlank() }

    if (firstNonEmptyFromEnd != 0 && actionValuesReversed.isNotEmpty()) {
      // Update the first empty action (one with blank value) from the end
      val indexToReplace = if (firstNonEmptyFromEnd < 0) {
        // No non-empty actions found. All actions are empty. Update the first action.
        0
      } else {
        // Empty actions found. Update the first empty action.
        actionValuesReversed.size - firstNonEmptyFromEnd
      }
      updateActionValue(indexToReplace, text)
    } else {
      // Append an action
      appendActionData(text)
    }
  }

  @WorkerThread
  fun updateActionValue(index: Int, text: String) {
    // index must be in range; the action keeps its type, and test results are not reset.
    val prevAction = actionValueList.value[index]
    val list = actionValueList.value.toMutableList()
    list[index] = ActionData(prevAction.type, text)
    actionValueList.value = list
  }

  @WorkerThread
  fun updateName(newName: String) {
    name.value = newName
  }

  @WorkerThread
  fun updateDescription(newDescription: String) {
    description.value = newDescription
  }

  @WorkerThread
  fun moveActionData(prevIndex: Int, newIndex: Int) {
    val newList = actionValueList.value.toMutableList()
    // newIndex refers to the list after removal, so moving 0 to 2 in [a, b, c] gives [b, c, a].
    val value = newList.removeAt(prevIndex)
    newList.add(newIndex, value)
    actionValueList.value = newList
    // Reset test results after changing actions order.
    resetTestResults()
  }

  @WorkerThread
  fun removeActionData(index: Int) {
    val list = actionValueList.value.toMutableList()
    list.removeAt(index)
    actionValueList.value = list
    resetTestResults()
  }

  @WorkerThread
  suspend fun onRunStarted() {
    // refreshData runs first so results match the latest file. resetTestResults sets the ignore
    // flag and clears isRunning, so both assignments must come after it.
    refreshData()
    resetTestResults()
    shouldIgnoreTestData = false
    isRunning.value = true
  }

  fun onRunFinished() {
    isRunning.value = false
    // Runs after isRunning is cleared, so later callbacks cannot overwrite the CANCELLED status.
    markUnfinishedTestsAsCancelled()
  }

  fun onTestStarted(prompt: String) {
    // Prompt text can repeat; taking the first matching action that has not started assigns
    // duplicates in list order.
    findIndexOfFirstAction(prompt, setOf(TestStatus.NONE, TestStatus.SCHEDULED))?.let {
      onTestStarted(it)
    }
  }

  fun onTestScheduled(promptIndex: Int) {
    if (shouldIgnoreTestData || !isRunning.value) return
    setTestStatus(promptIndex, TestStatus.SCHEDULED)
  }

  fun onTestStarted(promptIndex: Int) {
    if (shouldIgnoreTestData || !isRunning.value) return
    // When the first action starts, every action is marked SCHEDULED before index 0 becomes
    // LOADING.
    if (promptIndex == 0) {
      markAllTestsAsScheduled()
    }
    setTestStatus(promptIndex, TestStatus.LOADING)
  }

  fun onTestFinished(prompt: String, testStatus: TestStatus, artifacts: List<JourneyActionArtifacts>) {
    // LOADING is accepted here so the action that started is the one that finishes.
    findIndexOfFirstAction(prompt, setOf(TestStatus.LOADING, TestStatus.NONE, TestStatus.SCHEDULED))?.let {
      onTestFinished(it, testStatus, artifacts)
    }
  }

  fun onTestFinished(promptIndex: Int, testStatus: TestStatus, artifacts: List<JourneyActionArtifacts>) {
    if (shouldIgnoreTestData || !isRunning.value) return
    setTestStatus(promptIndex, testStatus)
    setArtifacts(promptIndex, artifacts)
  }

  private fun setArtifacts(promptIndex: Int, artifacts: List<JourneyActionArtifacts>) {
    // Indices with no entry, such as actions appended after the last reset, are skipped.
    val oldTestResult = testResults.value[promptIndex] ?: return
    // New artifacts are appended to any already stored.
    val newTestResult = oldTestResult.copy(artifacts = oldTestResult.artifacts + artifacts)
    val newTestResults = testResults.value.toMutableMap()
    newTestResults[promptIndex] = newTestResult
    testResults.value = newTestResults
  }

  fun onPromptSelected(promptIndex: Int?) {
    selectedPromptIndex.value = promptIndex
  }

  fun resetTestResults() {
    shouldIgnoreTestData = true
    isRunning.value = false
    // Also closes the gate used by the callbacks until onRunStarted reopens it.
    testResults.value = actionValueList.value.indices.associateWith {
      TestResult(
        testStatus = TestStatus.NONE,
        artifacts = emptyList()
      )
    }
  }

  fun findIndexOfFirstAction(rawActionPrompt: String, anyOfStatus: Set<TestStatus>): Int? {
    actionValueList.value.forEachIndexed { index, action ->
      if (action.rawPrompt != rawActionPrompt) return@forEachIndexed
      val testResult = testResults.value[index]
      if (anyOfStatus.contains(testResult?.testStatus)) {
        // Returns from the whole function, because forEachIndexed is inline.
        return index
      }
    }
    return null
  }

  fun setIsProjectIndexing(isProjectIndexing: Boolean) {
    this.isProjectIndexing.value = isProjectIndexing
  }

  private fun setTestStatus(promptIndex: Int, testStatus: TestStatus) {
    // Indices with no entry are skipped without error.
    val oldTestResult = testResults.value[promptIndex] ?: return
    val newTestResult = oldTestResult.copy(testStatus = testStatus)
    val newTestResults = testResults.value.toMutableMap()
    newTestResults[promptIndex] = newTestResult
    testResults.value = newTestResults
  }

  private fun markAllTestsAsScheduled() {
    testResults.value = testResults.value.mapValues {
      it.value.copy(testStatus = TestStatus.SCHEDULED)
    }
  }

  private fun markUnfinishedTestsAsCancelled() {
    testResults.value = testResults.value.mapValues {
      // Only LOADING and SCHEDULED become CANCELLED; finished and NONE results stay as they are.
      if (setOf(TestStatus.LOADING, TestStatus.SCHEDULED).contains(it.value.testStatus)) {
        it.value.copy(testStatus = TestStatus.CANCELLED)
      } else {
        it.value
      }
    }
  }
}
