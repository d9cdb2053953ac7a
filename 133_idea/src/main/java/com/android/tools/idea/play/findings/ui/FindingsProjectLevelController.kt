package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.client.StudioFindingsClient
import com.android.tools.idea.findings.model.AppFinding
import com.android.tools.idea.insights.AppInsightsProjectLevelController
import com.android.tools.idea.insights.LoadingState
import com.android.utils.throwIfCancellation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the findings state of a project: the app, its findings as loaded from [client], and the selected finding. The
 * app is the first one the client lists, until another is selected.
 */
class FindingsProjectLevelController(
  private val client: StudioFindingsClient,
  private val scope: CoroutineScope,
) : AppInsightsProjectLevelController {
  private val _state = MutableStateFlow(FindingsState())
  val state: StateFlow<FindingsState> = _state.asStateFlow()
  private var loading: Job? = null

  init {
    refresh()
  }

  /** Loads the findings again (and, with no app yet, the apps). */
  fun refresh() {
    loading?.cancel()
    _state.update { it.copy(currentFindings = LoadingState.Loading) }
    loading = scope.launch {
      try {
        val packageName = _state.value.packageName ?: client.listApps().firstOrNull()
        val findings = packageName?.let { client.listFindings(it) }.orEmpty()
        _state.update { state ->
          state.copy(
            packageName = packageName,
            currentFindings = LoadingState.Ready(findings),
            selectedFinding = state.selectedFinding?.takeIf { it in findings },
          )
        }
      }
      catch (e: Exception) {
        throwIfCancellation(e)
        _state.update { it.copy(currentFindings = LoadingState.Failure(e.message ?: e.javaClass.simpleName)) }
      }
    }
  }

  /** Shows the findings of the app [packageName]. */
  fun selectApp(packageName: String) {
    _state.update { FindingsState(packageName = packageName) }
    refresh()
  }

  fun selectFinding(finding: AppFinding?) {
    _state.update { it.copy(selectedFinding = finding) }
  }
}
