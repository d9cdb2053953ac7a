/*
 * Tests the findings tab and its data layer against a PlayFindingsServer that serves two findings
 * for com.example.shop, built from JSON. onEdt runs a block on the Swing thread and rethrows its
 * failure on the caller. waitFor polls a condition there every 20 ms for up to 10 seconds. Further
 * tests cover the controller's failure for an unknown app, how a protobuf Finding maps to the
 * domain model, and how a filter group narrows a list and counts it. tearDown cancels the scope,
 * stops the server and disposes the project.
 */
package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.client.StudioFindingsClient
import com.android.tools.idea.findings.client.toDomain
import com.android.tools.idea.findings.model.AffectedScope
import com.android.tools.idea.findings.model.AppFinding
import com.android.tools.idea.findings.model.FindingCategory
import com.android.tools.idea.findings.model.FindingSeverity
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.model.common.WithCount
import com.google.play.androidpublisher.v3.Finding
import com.google.play.androidpublisher.v3.ListFindingsResponse
import com.google.protobuf.util.JsonFormat
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.Container
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import play.standin.PlayFindingsServer

class FindingsTabTest {
  /**
   * A severe crash finding with a stack trace and artifact version code "42", which maps to
   * AffectedScope.Artifact(42).
   */
  private val crashJson = """
    {"name": "applications/com.example.shop/findings/crash1", "findingType": "LARGE_SCREENS_CRASH", "findingSeverity": "SEVERE",
     "findingData": {"largeScreensCrash": {"stackTrace": "java.lang.IllegalStateException: no view\n  at com.example.shop.Main.onResume(Main.kt:12)"}},
     "inAppLocations": [{"artifact": {"versionCode": "42"}}]}"""
  /**
   * A warning finding with a release location "1.2" and no findingData, so it has no stack trace.
   */
  private val edgeJson = """
    {"name": "applications/com.example.shop/findings/e2e", "findingType": "EDGE_TO_EDGE_COMPAT", "findingSeverity": "WARNING",
     "inAppLocations": [{"release": {"releaseName": "1.2"}}]}"""

  /**
   * Joins the given JSON objects with ", " into one findings array and parses it into the proto;
   * with no arguments the array is empty.
   */
  private fun response(vararg findings: String) =
    ListFindingsResponse.newBuilder().also { JsonFormat.parser().merge("{\"findings\": [${findings.joinToString()}]}", it) }.build()

  private val server = PlayFindingsServer(mapOf("com.example.shop" to response(crashJson, edgeJson))).start()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val project = ProjectImpl(createTempDirectory("app"), ApplicationManager.getApplication() as ApplicationImpl)

  @AfterTest
  fun tearDown() {
    scope.cancel()
    server.stop()
    Disposer.dispose(project)
  }

  private fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    // runCatching keeps an exception from escaping invokeAndWait, so getOrThrow rethrows the
    // original on the calling thread. result is set once invokeAndWait returns.
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
  }

  private fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // The condition is evaluated on the Swing thread. The check fails with "Timed out waiting for
    // <what>" once 10,000 ms have passed.
    while (!onEdt(condition)) {
      check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
      Thread.sleep(20)
    }
  }

  /**
   * Depth-first search by component name that tests the component itself before its children.
   */
  private fun Component.find(name: String): Component? =
    if (this.name == name) this else (this as? Container)?.components?.firstNotNullOfOrNull { it.find(name) }

  @Test
  fun `the tab lists an app's findings, shows a stack trace and filters by severity`() {
    val controller = FindingsProjectLevelController(StudioFindingsClient("http://127.0.0.1:${server.port}"), scope)
    // Dispatchers.EDT lets the tab apply its state updates on the Swing thread.
    val tab = onEdt { FindingsTab(controller, project, mainContext = Dispatchers.EDT) }
    val table = tab.find("findingsTable") as FindingsTableView
    // The tab loads the findings without any call from the test; the controller's package name is
    // checked once they arrive.
    waitFor("two findings") { table.items.size == 2 }
    assertEquals("com.example.shop", controller.state.value.packageName)
    // Display names come in the server's order, crash first.
    assertEquals(listOf("Large screen crash on configuration change", "Edge-to-edge display not supported"), table.items.map { it.displayName })

    val crash = table.items.first()
    onEdt { table.setRowSelectionInterval(0, 0) }
    // The details panel follows the table selection asynchronously, so the test waits for it.
    waitFor("the crash's details") { tab.detailsPanel.currentFinding == crash }
    val subTabs = getAvailableSubTabs(tab.detailsPanel.currentFinding!!.context)
    // A finding with a stack trace gets exactly one sub-tab, a StackTrace holding the raw text.
    assertEquals(FindingDetailSubTab.StackTrace(crash.context.stackTrace!!.raw), subTabs.single())
    assertTrue("at com.example.shop.Main.onResume" in crash.context.stackTrace!!.raw)

    onEdt { tab.severityFilter.toggle(FindingSeverity.SEVERE) }
    // Toggling SEVERE off leaves only the WARNING finding.
    waitFor("the filtered list") { table.items.map { it.severity } == listOf(FindingSeverity.WARNING) }
    // After filtering, the only remaining finding is the controller's selected finding.
    assertEquals(table.items.single(), controller.state.value.selectedFinding)
    onEdt { Disposer.dispose(tab) }
  }

  @Test
  fun `an unknown app is a failure with the server's message`() {
    val controller = FindingsProjectLevelController(StudioFindingsClient("http://127.0.0.1:${server.port}"), scope)
    // No UI is involved here, so the state is polled directly for up to 10 seconds.
    controller.selectApp("com.example.none")
    val end = System.currentTimeMillis() + 10_000
    while (controller.state.value.currentFindings !is LoadingState.Failure) {
      check(System.currentTimeMillis() < end)
      Thread.sleep(20)
    }
    // The failure carries the server's message unchanged.
    assertEquals("Application com.example.none not found", (controller.state.value.currentFindings as LoadingState.Failure).message)
  }

  @Test
  fun `findings map their type, severity, context and locations`() {
    // Destructuring takes the first two mapped findings in the server's order.
    val (crash, edge) = response(crashJson, edgeJson).findingsList.map(Finding::toDomain)
    // LARGE_SCREENS_CRASH maps to category OTHER, and EDGE_TO_EDGE_COMPAT to USER_EXPERIENCE
    // further down.
    assertEquals(FindingCategory.OTHER, crash.category)
    assertEquals(FindingSeverity.SEVERE, crash.severity)
    assertEquals(listOf(AffectedScope.Artifact(42)), crash.affectedScopes)
    // The description is a fixed prefix followed by the first line of the stack trace and a
    // period.
    assertTrue(crash.description.startsWith("App crashed during a configuration change: java.lang.IllegalStateException: no view."))
    assertEquals(FindingCategory.USER_EXPERIENCE, edge.category)
    assertNull(edge.context.stackTrace)
    assertEquals(listOf(AffectedScope.Release("1.2")), edge.affectedScopes)
    // The payload is compact JSON, with no space after the colon.
    assertTrue(edge.sourceDataJsonPayload.contains("\"findingType\":\"EDGE_TO_EDGE_COMPAT\""))

    // A whitespace-only screenshot URL yields no visual evidence, and a finding without a severity
    // becomes INFO.
    val blank = response("""{"name": "x", "findingType": "LARGE_SCREENS_LAYOUT", "findingData": {"largeScreensLayout": {"screenshotFifeUrl": " "}}}""")
      .findingsList.single().toDomain()
    assertEquals(emptyList(), blank.context.visualEvidences)
    assertEquals(FindingSeverity.INFO, blank.severity)
    assertEquals("Large screens layout issue", blank.displayName)
  }

  @Test
  fun `each filter counts what the other filters let through`() {
    // Builds a finding that uses its name for both of AppFinding's name arguments and passes an
    // empty last string.
    fun finding(name: String, category: FindingCategory, severity: FindingSeverity) = AppFinding(name, category, severity, name, "")
    val findings = listOf(
      finding("a", FindingCategory.TECHNICAL_QUALITY, FindingSeverity.SEVERE),
      finding("b", FindingCategory.TECHNICAL_QUALITY, FindingSeverity.INFO),
      finding("c", FindingCategory.USER_EXPERIENCE, FindingSeverity.INFO),
    )
    val category = FindingsFilter.MultiSelect<FindingCategory> { category }
    // The toggle starts with every severity on, so toggling one severity below turns it off.
    val severity = FindingsFilter.Toggle(FindingSeverity.entries.toList()) { severity }
    val group = FindingsFilterGroup(category, severity)

    // With INFO off, only "a" passes. Category counts cover only what the severity filter lets
    // through: TECHNICAL_QUALITY 1 (a) and USER_EXPERIENCE 0, since c is INFO.
    severity.toggle(FindingSeverity.INFO)
    assertEquals(listOf("a"), group.apply(findings).map { it.name })
    assertEquals(listOf(WithCount(1, FindingCategory.TECHNICAL_QUALITY), WithCount(0, FindingCategory.USER_EXPERIENCE)),
                 category.selectionFlow.value.items)

    // Toggling INFO again turns it back on; selecting USER_EXPERIENCE then leaves only "c".
    severity.toggle(FindingSeverity.INFO)
    category.select(setOf(FindingCategory.USER_EXPERIENCE))
    assertEquals(listOf("c"), group.apply(findings).map { it.name })
    // An app with findings but no match gives NO_MATCHING_FINDINGS_TEXT, while no app gives
    // NO_APPS_TEXT even when hasFindings is true.
    assertEquals(emptyTableText("app", hasFindings = true), NO_MATCHING_FINDINGS_TEXT)
    assertEquals(emptyTableText(null, hasFindings = true), NO_APPS_TEXT)
  }
}
