/*
 * Checks that removing an allowed URL on the agent permissions settings page, then applying,
 * changes both the stored URL list and the decisions made for reads of that URL. The test seeds
 * the application-wide permission settings with two allowed URLs. It then drives the page's Swing
 * components on the event thread as a user would. Finally it reads the settings and asks for
 * decisions again, outside that thread.
 */
package com.android.studio.ml.bot.permissions

import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionSettings
import com.google.aiplugin.agents.permissions.SharedPermissions
import com.google.aiplugin.agents.permissions.UrlPermissionState
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBList
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.JButton
import javax.swing.JToggleButton
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class PermissionConfigurableTest {
  /**
   * Walks the component tree depth first, each component before its children; a non-Container
   * yields only itself, so the searches below find toggles, lists and buttons nested at any depth.
   */
  private fun Component.all(): Sequence<Component> =
    sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.all() } ?: emptySequence())

  @Test
  fun `a URL removed on the agent permissions page and applied is asked for again`() {
    // Points the IDE config folder at a fresh temporary directory so the settings this test writes
    // start from an empty place.
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    val context = ToolContext(ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!)
    val settings = PermissionSettings.getPermissionSettings()
    // Every stored state is dropped so that only the URL list set next decides the outcome.
    settings.idToState.clear()
    settings.set(SharedPermissions.READ_URL_PERMISSION, UrlPermissionState(included = listOf("https://a.example", "https://b.example")))
    fun decide(url: String) = context.permissions.getDecision(context, SharedPermissions.READ_URL_PERMISSION.request(url))
    // Before the edit, a page on an included URL is approved; the ASK check at the end is measured
    // against this.
    assertEquals(PermissionDecision.APPROVED, decide("https://a.example/page"))

    val page = PermissionConfigurable()
    // Swing components are created and clicked on the event dispatch thread; invokeAndWait blocks
    // until apply has run, so the checks below see the applied settings.
    SwingUtilities.invokeAndWait {
      val component = page.createComponent()
      val toggle = component.all().filterIsInstance<JToggleButton>().first { it.text.endsWith("Read URL") }
      // The search narrows to the toggle's nearest enclosing DialogPanel, so the list and Remove
      // button found are this permission's, not another row's.
      val row = SwingUtilities.getAncestorOfClass(DialogPanel::class.java, toggle)
      toggle.doClick()
      @Suppress("UNCHECKED_CAST")
      val allowed = row.all().filterIsInstance<JBList<*>>().first() as JBList<String>
      allowed.selectedIndex = 0
      row.all().filterIsInstance<JButton>().first { it.text == "Remove" }.doClick()
      // The removal is only pending here; apply is what writes it to the settings.
      assertTrue(page.isModified())
      page.apply()
    }

    // Only b remains, so a is asked for again while b stays approved.
    assertEquals(listOf("https://b.example"), (settings.get(SharedPermissions.READ_URL_PERMISSION) as UrlPermissionState).included)
    assertEquals(PermissionDecision.ASK, decide("https://a.example/page"))
    assertEquals(PermissionDecision.APPROVED, decide("https://b.example/page"))
  }
}
