/*
 * Builds the findings panel: a toolbar with severity toggles, a category drop-down, refresh and a
 * refresh timestamp sits above a workbench whose splitter holds the loading table on the left and
 * the details panel on the right. Two coroutines in the tab's scope watch controller.state, one
 * feeding the selected finding to the details panel and one switching the table between loading,
 * ready and failure. Both filters call back into onFilterUpdated, which filters the Ready findings
 * again, refills the table and picks a selection. Table and controller selection meet in
 * updateSelection, which sets the table first and notifies the controller only on a real change.
 */
package com.android.tools.idea.play.findings.ui

import com.android.tools.adtui.common.primaryContentBackground
import com.android.tools.adtui.util.ActionToolbarUtil
import com.android.tools.adtui.workbench.ToolWindowDefinition
import com.android.tools.adtui.workbench.WorkBench
import com.android.tools.idea.concurrency.createCoroutineScope
import com.android.tools.idea.findings.model.AppFinding
import com.android.tools.idea.findings.model.FindingCategory
import com.android.tools.idea.findings.model.FindingSeverity
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.model.common.GroupAware
import com.android.tools.idea.insights.ui.AppInsightsToolbar
import com.android.tools.idea.insights.ui.Timestamp
import com.android.tools.idea.insights.ui.TimestampState
import com.android.tools.idea.insights.ui.actions.AppInsightsDisplayRefreshTimestampAction
import com.android.tools.idea.insights.ui.actions.AppInsightsToggleAction
import com.android.tools.idea.insights.ui.actions.TreeDropDownAction
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ThreeComponentsSplitter
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.JBColor
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.SideBorder
import com.intellij.ui.components.JBLoadingPanel
import java.awt.BorderLayout
import java.time.Clock
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

private val LOG = Logger.getInstance(FindingsTab::class.java)

@VisibleForTesting
const val NO_FINDINGS_TEXT = "No findings found."

@VisibleForTesting
const val NO_APPS_TEXT = "Select an app connected to Google Play Console."

@VisibleForTesting
const val NO_MATCHING_FINDINGS_TEXT = "No findings match the current filters."

/**
 * The package name is checked first, so a null package gives NO_APPS_TEXT even when hasFindings is
 * true.
 */
@VisibleForTesting
fun emptyTableText(packageName: String?, hasFindings: Boolean):
  String {

  return if (packageName == null) {
    // no app selected
    NO_APPS_TEXT
  }
  else if (!hasFindings) {
    // the selected app has no findings
    NO_FINDINGS_TEXT
  }
  else {
    // no findings match the filter criteria
    NO_MATCHING_FINDINGS_TEXT
  }
}


/** A UI view of [FindingsProjectLevelController]. */
internal class FindingsTab(
  private val controller: FindingsProjectLevelController,
  private val project: Project,
  clock: Clock = Clock.systemDefaultZone(),
  mainContext: CoroutineContext = Dispatchers.EDT,
) : JPanel(BorderLayout()), Disposable {
  /**
   * Created with this tab as its Disposable, and run on mainContext, which defaults to the EDT so
   * that collectors can touch Swing components directly.
   */
  private val scope = createCoroutineScope(this@FindingsTab, mainContext)
  @VisibleForTesting internal val detailsPanel = FindingsDetailsPanel(this, project)
  /**
   * The table reports row choices through updateSelection, so a click in the table also reaches
   * the controller.
   */
  private val table = FindingsTableView(::updateSelection)
  /**
   * Its content is set only in init, once the splitter exists.
   */
  private val workBench = WorkBench<FindingsToolWindowContext>(project, "AQI_FINDINGS", null, this)

  /**
   * Each finding is matched by its category, and any change in the selection re-runs
   * onFilterUpdated.
   */
  @VisibleForTesting
  internal val categoryFilter =
    FindingsFilter.MultiSelect<FindingCategory>(::onFilterUpdated) { category }

  /**
   * Severities are passed in reverse declaration order, and toToggleActions maps the filter's
   * items in order to build the toolbar buttons.
   */
  @VisibleForTesting
  internal val severityFilter =
    FindingsFilter.Toggle<FindingSeverity>(
      FindingSeverity.entries.reversed(),
      ::onFilterUpdated,
    ) {
      severity
    }

  private val filterGroup = FindingsFilterGroup(categoryFilter, severityFilter)

  /**
   * distinctUntilChanged comes before the stamp, so only a change in findings records a new time:
   * Ready is stamped with clock.instant() as ONLINE, while Loading or Failure resets to
   * UNINITIALIZED.
   */
  private val timestamp =
    controller.state
      .map { it.currentFindings }
      .distinctUntilChanged()
      .map { findings ->
        if (findings is LoadingState.Ready) Timestamp(clock.instant(), TimestampState.ONLINE)
        else Timestamp.UNINITIALIZED
      }

  /**
   * This depends on scope and timestamp, so it has to stay below them, because property
   * initializers run in declaration order.
   */
  @VisibleForTesting
  internal val timestampAction =
    AppInsightsDisplayRefreshTimestampAction(timestamp, clock, scope)

  init {
    background = primaryContentBackground

    // detailsPanel is already built at this point, so the splitter can take its component.
    val loadingTablePanel = createLoadingTablePanel()
    val splitter = createSplitter(loadingTablePanel)

    // No extra tool windows are added, since createToolWindowDefinitions returns an empty list.
    with(workBench) {
      init(splitter, FindingsToolWindowContext(), createToolWindowDefinitions(), false)
    }

    add(createToolbar().component, BorderLayout.NORTH)
    add(workBench, BorderLayout.CENTER)

    // Clears the table selection and tells the controller about null if it still held a finding.
    updateSelection(selected = null)

    // Observers start last, so the first state emission finds the whole UI already built.
    observeControllerState(loadingTablePanel)
  }

  private fun createToolbar(): ActionToolbar {
    val actions =
      DefaultActionGroup().apply {
        addAll(
          severityFilter.toToggleActions(
            { it.displayName },
            FindingSeverity::icon,
          )
        )
        add(
          categoryFilter.toDropDownAction("Categories") { it.displayName }
        )
        addSeparator()
        add(
          object :
            AnAction(
              "Refresh",
              null,
              AllIcons.General.Refresh,
            ) {
            // Only asks the controller to reload, and the new findings come back through the state
            // observers.
            override fun actionPerformed(e: AnActionEvent) {
              controller.refresh()
            }

            // Update checks for this action run on a background thread.
            override fun getActionUpdateThread() = ActionUpdateThread.BGT
          }
        )
        add(timestampAction)
      }
    val toolbarComponent =
      AppInsightsToolbar("AQI_FINDINGS_TOOLBAR", actions, true)
        .apply {
          // Actions resolve their data context from this tab.
          setTargetComponent(this@FindingsTab)
          component.border = SideBorder(JBColor.border(), SideBorder.BOTTOM)
        }
        .also { ActionToolbarUtil.makeToolbarNavigable(it) }

    return toolbarComponent
  }

  /**
   * Builds one toggle per filter item. Each toggle's on state is whether its item is in
   * selectionFlow's current set, deduplicated so that repeated equal sets do not re-emit, and a
   * click calls toggle with that item.
   */
  private fun <T> FindingsFilter.Toggle<T>.toToggleActions(
    labelProvider: (T) -> String,
    iconProvider: (T) -> Icon,
  ): List<AppInsightsToggleAction> =
    items.map {
      val label = labelProvider(it)
      val icon = iconProvider(it)
      AppInsightsToggleAction(
        label,
        null,
        icon,
        selectionFlow.map { selection -> it in selection }.distinctUntilChanged(),
        scope,
      ) {
        toggle(it)
      }
    }

  /**
   * The drop-down reads its state from selectionFlow, and each choice made in the tree goes back
   * through select.
   */
  private fun <T> FindingsFilter.MultiSelect<T>.toDropDownAction(
    name: String,
    labelProvider: (T) -> String,
  ): TreeDropDownAction<T, GroupAware.Empty> {
    return TreeDropDownAction(
      name,
      selectionFlow,
      scope,
      MutableStateFlow(true),
      name,
      labelProvider,
      labelProvider,
      onSelected = this::select,
    )
  }

  private fun createLoadingTablePanel(): JBLoadingPanel {
    // The panel is given this tab as its parent Disposable and is not opaque, so the tab
    // background shows through behind the table.
    return JBLoadingPanel(BorderLayout(), this).also {
      it.isOpaque = false
      val tableScrollPane = ScrollPaneFactory.createScrollPane(table, true)
      it.add(tableScrollPane, BorderLayout.CENTER)
    }
  }

  /**
   * Puts the two components side by side and respects their minimum sizes.
   */
  private fun createSplitter(leftPanel: JComponent) =
    ThreeComponentsSplitter(false, true).apply {
      isHonorComponentsMinimumSize = true
      firstComponent = leftPanel
      lastComponent = detailsPanel.component
      this.setFocusCycleRoot(false)

      // When the tool window is not registered, the apply block ends here and both panes keep
      // their default sizes.
      val qualityInsightsToolWindow =
        ToolWindowManager.getInstance(this@FindingsTab.project).getToolWindow("App Quality Insights")
          ?: return@apply

      // For example, a tool window width of 1200 gives 300 to each outer pane.
      val minWidth = qualityInsightsToolWindow.component.getWidth() / 4
      firstSize = minWidth
      lastSize = minWidth
    }

  private fun createToolWindowDefinitions(): List<ToolWindowDefinition<FindingsToolWindowContext>> {
    return emptyList()
  }

  /**
   * The two collectors are independent. collectLatest cancels the handling of an older findings
   * state when a newer one arrives.
   */
  private fun observeControllerState(loadingPanel: JBLoadingPanel) {
    scope.launch {
      controller.state
        .map { it.selectedFinding }
        .distinctUntilChanged()
        .collect { detailsPanel.updateFinding(it) }
    }
    scope.launch {
      controller.state
        .map { it.currentFindings }
        .distinctUntilChanged()
        .collectLatest { findings ->
          when (findings) {
            is LoadingState.Loading ->
              handleLoadingState(controller.state.value.packageName, loadingPanel)
            is LoadingState.Ready -> handleReadyState(loadingPanel)
            is LoadingState.Failure -> handleFailureState(findings.message.orEmpty(), loadingPanel)
          }
        }
    }
  }

  /**
   * The loading text depends on whether an app is chosen, and the rows are cleared so that stale
   * findings do not stay visible under the spinner.
   */
  private fun handleLoadingState(packageName: String?, loadingPanel: JBLoadingPanel) {
    loadingPanel.setLoadingText(
      if (packageName == null) {
        "Syncing connected apps..."
      } else {
        "Loading findings..."
      }
    )
    loadingPanel.startLoading()
    table.clearItems()
  }

  private fun handleReadyState(loadingPanel: JBLoadingPanel) {
    loadingPanel.stopLoading()
    // Keeps the controller's selected finding when it survives filtering. When that finding is
    // non-null, it is also scrolled into view.
    onFilterUpdated(preserveSelectedFinding = controller.state.value.selectedFinding)
  }

  private fun handleFailureState(emptyMessage: String, loadingPanel: JBLoadingPanel) {
    loadingPanel.stopLoading()
    // The failure message takes the place of the empty-table text, and the selection is cleared in
    // both the table and the controller.
    table.clearItems()
    table.emptyText.text = emptyMessage
    updateSelection(selected = null)
  }

  /**
   * Update the filters based on the latest user controller state and update the table + displaying
   * state accordingly. In general, this method should be invoked every time [controller.state]'s
   * findings are refreshed.
   *
   * @param preserveSelectedFinding The finding to keep selected. It can be different from the
   *   finding referenced by [controller.state].
   */
  private fun onFilterUpdated(preserveSelectedFinding: AppFinding? = null) {
    val state = controller.state.value
    // Returns early unless the findings are Ready, so filter clicks made during loading or failure
    // leave the table as it is.
    val allFindings = (state.currentFindings as? LoadingState.Ready)?.value ?: return

    // An explicit argument takes priority. Otherwise the row currently selected in the table is
    // kept when possible.
    val preferredFinding = preserveSelectedFinding ?: table.selectedObject

    val updatedList = filterGroup.apply(allFindings)

    table.updateItems(updatedList)
    table.emptyText.text = emptyTableText(state.packageName, allFindings.isNotEmpty())

    val updatedSelection =
      when {
        // For example, if the kept finding is hidden by a severity toggle, the first visible row
        // is chosen instead, and an empty list gives null.
        preferredFinding?.let { it in updatedList } == true -> preferredFinding
        else -> updatedList.firstOrNull()
      }

    // Only scrolls when the caller passed a finding, as handleReadyState does. Plain filter clicks
    // do not move the view.
    updateSelection(updatedSelection, scrollIntoView = preserveSelectedFinding != null)
  }

  /**
   * The table is set first. The controller is notified only when its selection differs, so changes
   * that came from the controller do not call selectFinding again.
   */
  private fun updateSelection(selected: AppFinding?, scrollIntoView: Boolean = false) {
    table.setSelectedFinding(selected, scrollIntoView)
    if (controller.state.value.selectedFinding != selected) {
      controller.selectFinding(selected)
    }
  }

  /**
   * Has nothing of its own to release. The scope, workbench, loading panel and details panel were
   * all given this tab as their Disposable.
   */
  override fun dispose() {}
}
