/*
 * Opens a project with one Android.bp holding a rust_binary and an apex module, and walks every
 * PSI element. Only the apex module type should get the SDV apex run marker. That element's
 * context should then yield the APEX run configuration.
 */
package com.android.tools.sdv.run

import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals

/** An Android.bp `apex` module gets a run marker, and its context makes the APEX deploy configuration. */
class SdvApexMarkerJobTest {
  /**
   * Setting the property in init puts it in place before the test body touches the application.
   */
  init {
    // A fresh configuration, in which the plug-in is on.
    System.setProperty("idea.config.path", createTempDirectory("config").toString())
  }

  @Test
  fun `an apex module's type gets the run marker and its context makes the deploy configuration`() {
    val dir = createTempDirectory("sdv-bp")
    val bp = dir.resolve("Android.bp").apply {
      writeText("rust_binary {\n    name: \"tire\",\n}\n\napex {\n    name: \"com.example.tire.apex\",\n    binaries: [\"tire\"],\n}\n")
    }
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    try {
      val file = PsiManager.getInstance(project).findFile(VirtualFileManager.getInstance().findFileByNioPath(bp)!!)!!
      // Walks the tree level by level: each step takes the children of the previous level and
      // stops at the first empty one. flatten then yields the file and all its descendants.
      val elements = generateSequence(listOf<PsiElement>(file)) { level -> level.flatMap { it.children.toList() }.ifEmpty { null } }.flatten()
      // Only the SdvApexRunLineMarkerContributor is asked, and single() fails the test unless
      // exactly one is registered.
      val marked = elements.mapNotNull { element ->
        RunLineMarkerContributor.EP_NAME.extensionList.filterIsInstance<SdvApexRunLineMarkerContributor>().single().getInfo(element)?.let { element to it }
      }.toList()
      // Only the element whose text is "apex" gets a marker; no other element, including the
      // rust_binary type, gets one.
      assertEquals(listOf("apex"), marked.map { it.first.text })
      val (typeToken, info) = marked.single()
      assertEquals("Run", info.actions.single().templatePresentation.text)

      // Exactly one configuration from the marked element's context must be an
      // SdvApexRunConfiguration, and its apex name and display name come from the module's name
      // property.
      val made = ConfigurationContext(typeToken).configurationsFromContext.single { it.configuration is SdvApexRunConfiguration }
      val configuration = made.configuration as SdvApexRunConfiguration
      assertEquals("com.example.tire.apex", configuration.apexName)
      assertEquals("Deploy com.example.tire.apex", configuration.name)
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
