/*
 * Shows the details of one finding in a Compose panel embedded in Swing through `component`.
 * Callers push a finding with `updateFinding`, which writes observable state;
 * `FindingsDetailsContent` reads that state and recomposes, showing a placeholder for null.
 * Otherwise it shows a header with the severity icon, name, category badge and selectable
 * description, followed by sub-tabs chosen by `getAvailableSubTabs` from the finding's context.
 * One stack trace console view is created per panel and reused for every finding, while scroll and
 * tab selection are remembered per finding, so they reset whenever a different finding is shown.
 */
package com.android.tools.idea.play.findings.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.tools.adtui.common.primaryContentBackground
import com.android.tools.adtui.compose.StudioComposePanel
import com.android.tools.idea.findings.model.AppFinding
import com.android.tools.idea.findings.model.FindingContext
import com.android.tools.idea.insights.ui.StackTraceConsoleView
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.util.Locale
import javax.swing.JComponent
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Badge
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.TabData
import org.jetbrains.jewel.ui.component.TabStrip
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.badgeStyle
import org.jetbrains.jewel.ui.theme.defaultTabStyle

/**
 * Holds the same string as the placeholder text shown when no finding is selected.
 */
@VisibleForTesting const val EMPTY_DETAILS_TEXT: String = "Select a finding to view details."

/**
 * Returns the list of sub tabs based on the context data available.
 */
internal fun getAvailableSubTabs(context: FindingContext): List<FindingDetailSubTab> {
  val stackTrace = context.stackTrace
  // Evidence with an empty or whitespace-only url is dropped; if nothing remains, no visual
  // evidence tab is offered.
  val validEvidences = context.visualEvidences.filter { it.url.isNotBlank() }
  return buildList {
    // The stack trace tab is added first, so it becomes the default selection when both tabs
    // exist; an empty result hides the whole sub-tab section.
    if (stackTrace != null) add(FindingDetailSubTab.StackTrace(stackTrace.raw))
    if (validEvidences.isNotEmpty()) add(FindingDetailSubTab.VisualEvidences(validEvidences))
  }
}


/**
 * Panel that displays the details of a finding.
 */
class FindingsDetailsPanel(
  parentDisposable: Disposable,
  private val project: Project,
) {
  /**
   * Backed by Compose state, so each assignment recomposes the panel content; the private setter
   * leaves `updateFinding` as the only writer.
   */
  @get:VisibleForTesting
  internal var currentFinding by mutableStateOf<AppFinding?>(null)
    private set

  /**
   * Built once per panel and shared by every finding's stack trace tab and by the soft wrap
   * button; it receives `parentDisposable`.
   */
  @VisibleForTesting
  internal val stackTraceConsoleView = createFindingStackTraceConsoleView(project = project, parentDisposable = parentDisposable)

  val component: JComponent =
    StudioComposePanel {
      FindingsDetailsContent()
    }.apply {
      background = primaryContentBackground
    }

  /**
   * Passing null returns the panel to the empty placeholder.
   */
  fun updateFinding(finding: AppFinding?) {
    currentFinding = finding
  }

  @Composable
  @VisibleForTesting
  internal fun FindingsDetailsContent() {
    val finding = currentFinding
    if (finding == null) {
      Box(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = "Select a finding to view details.",
          modifier = Modifier.testTag("empty_details_text"),
          color = JewelTheme.globalColors.text.info,
        )
      }
      return
    }
    // Keying on the finding resets the scroll position to the top each time a different finding is
    // shown.
    val contentScrollState = remember(finding) { ScrollState(0) }
    val density = LocalDensity.current
    // Not keyed on the finding; it is updated by the header's `onSizeChanged` and read when sizing
    // the stack trace panel.
    val headerSectionHeightPx = remember { mutableIntStateOf(0) }
    val availableTabs = remember(finding) { getAvailableSubTabs(finding.context) }
    // Starts at the first available tab, or null when the context offers none, and resets when the
    // finding changes.
    var selectedTab: FindingDetailSubTab? by remember(finding) { mutableStateOf(availableTabs.firstOrNull()) }

    // `maxHeight` supplies the visible viewport height that the stack trace height is derived
    // from.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
      val viewportHeight = maxHeight
      Row(modifier = Modifier.fillMaxSize()) {
        Column(
          modifier =
            Modifier
              .weight(1f)
              .verticalScroll(contentScrollState)
              .padding(12.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          // Records the header's measured pixel height; writing the int state recomposes readers,
          // so the stack trace height follows header resizes.
          Column(
            modifier = Modifier.fillMaxWidth().onSizeChanged { headerSectionHeightPx.intValue = it.height },
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
          ) {
            Row(
              modifier = Modifier.testTag("finding_title_row"),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
              Icon(
                key = finding.severity.iconKey,
                contentDescription = finding.severity.name,
                modifier = Modifier.testTag("finding_severity_icon"),
              )
              Text(
                text = finding.displayName,
                modifier = Modifier.testTag("finding_title"),
                fontWeight = FontWeight.Bold,
                fontSize = JewelTheme.defaultTextStyle.fontSize * 1.15f,
              )
            }
            Badge(
              content = { Text(text = finding.category.displayName, modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)) },
              style = JewelTheme.badgeStyle.purpleSecondary,
              textStyle = JewelTheme.defaultTextStyle,
              modifier = Modifier.testTag("finding_category_badge"),
            )
            SelectionContainer {
              Text(
                text = finding.description,
                modifier = Modifier.testTag("finding_description"),
              )
            }
          }
          selectedTab?.let { activeTab ->
            Column(
              modifier = Modifier.fillMaxWidth().testTag("finding_sub_tabs_section"),
              verticalArrangement = Arrangement.spacedBy(8.dp),
              horizontalAlignment = Alignment.Start,
            ) {
              Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
              ) {
                Row(
                  modifier = Modifier.fillMaxWidth(),
                  verticalAlignment = Alignment.CenterVertically,
                  horizontalArrangement = Arrangement.Start,
                ) {
                  // Tabs are matched to the active tab by data class equality; clicking a tab
                  // stores it in `selectedTab`, which recomposes the content below.
                  TabStrip(
                    tabs =
                      availableTabs.map { tab ->
                        TabData.Default(
                          selected = activeTab == tab,
                          content = {
                            Text(
                              text = tab.title,
                              modifier = Modifier.testTag("finding_sub_tab_${tab.title.lowercase(Locale.US)}"),
                            )
                          },
                          closable = false,
                          onClick = { selectedTab = tab },
                        )
                      },
                    style = JewelTheme.defaultTabStyle,
                    modifier = Modifier.weight(1f).testTag("finding_sub_tab_strip"),
                  )
                  // The soft wrap toggle appears only while the stack trace tab is active, beside
                  // the tab strip.
                  if (activeTab is FindingDetailSubTab.StackTrace) {
                    FindingStackTraceSoftWrapButton(consoleView = stackTraceConsoleView)
                  }
                }
                Divider(orientation = Orientation.Horizontal, modifier = Modifier.fillMaxWidth())
              }

              when (activeTab) {
                is FindingDetailSubTab.StackTrace -> {
                  // Fill the viewport below the header, but keep a minimum height.
                  val headerHeight = with(density) { headerSectionHeightPx.intValue.toDp() }
                  // For example, a 600dp viewport with a 200dp header gives 600 - 200 - 64 =
                  // 336dp, while a 400dp viewport with the same header gives 136dp, raised to the
                  // 220dp minimum. Before the header is first measured its height reads as 0.
                  val stackTraceHeight = (viewportHeight - headerHeight - 64.dp).coerceAtLeast(220.dp)
                  FindingStackTracePanel(
                    text = activeTab.rawStackTrace,
                    consoleView = stackTraceConsoleView,
                    modifier = Modifier.fillMaxWidth().height(stackTraceHeight),
                  )
                }

                is FindingDetailSubTab.VisualEvidences -> {
                  // Keyed on the finding so horizontal scrolling resets to the start for each new
                  // finding.
                  val evidenceScrollState = remember(finding) { ScrollState(0) }
                  Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(evidenceScrollState),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                  ) {
                    // Takes the text after the last '/', so "a/b/xyz" yields "xyz"; a name ending
                    // in '/' gives a blank id, which becomes null.
                    val findingId = finding.name.substringAfterLast('/').ifBlank { null }
                    // File names use one-based indexes, so with id "xyz" the first image is named
                    // "finding_xyz_screenshot_1.png", and without an id it is "screenshot_1.png".
                    activeTab.evidences.forEachIndexed { index, evidence ->
                      val fileName =
                        if (findingId != null) "finding_${findingId}_screenshot_${index + 1}.png" else "screenshot_${index + 1}.png"
                      ImagePreview(imageUrl = evidence.url, fileName = fileName, project = project)
                    }
                  }
                }
              }
            }
          }
        }
        // Shares `contentScrollState` with the scrolling column, so the scrollbar tracks that
        // column's vertical scroll.
        VerticalScrollbar(
          adapter = rememberScrollbarAdapter(contentScrollState),
          modifier = Modifier.fillMaxHeight(),
        )
      }
    }
  }
}
