/*
 * Opens a journey XML file through the Journeys editor provider and checks two things: edits made
 * in the design editor are written back to the file's action tags, and step results published on
 * the project message bus land on the matching actions. The provider accepts the file only while
 * the system property named by flag is "true", and clearFlag removes that property after each
 * test. File writes and model updates arrive asynchronously, so waitFor polls for them. The split
 * editor is disposed in finally even when a check fails.
 */
package com.android.studio.ml.journeys

import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCaseResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestStep
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class JourneysEditorJobTest {
  private val flag = "studio.flags.journeys.with.gemini.execution"

  @AfterEach
  fun clearFlag() = System.clearProperty(flag).let {}

  /**
   * Polls the condition every 50 ms and fails with the given description once 10 seconds have
   * passed.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
      Thread.sleep(50)
    }
  }

  @Test
  fun `a journey file opens in the Journeys editor, its edits land in the file's tags and its steps' results on its actions`() {
    val dir = Files.createTempDirectory("journeys")
    val path = dir.resolve("Login.xml")
    path.writeText("<journey name=\"Login\">\n  <description>Signs in</description>\n  <actions>\n" +
      "    <action>Tap on \"Sign in\"</action>\n    <action>Type \"tester\"</action>\n  </actions>\n</journey>\n")
    dir.resolve("layout.xml").writeText("<LinearLayout/>\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val provider = FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList.single { it is JourneysEditorProvider }
    // The journey is refused until the flag is set, then accepted; a non-journey XML file is still
    // refused.
    assertFalse(provider.accept(project, file))
    System.setProperty(flag, "true")
    assertTrue(provider.accept(project, file))
    assertFalse(provider.accept(project, LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir.resolve("layout.xml"))!!))

    val split = provider.createEditor(project, file) as JourneysSplitEditor
    val editor = split.designEditor
    try {
      // Actions are loaded from the file asynchronously, so the test waits until both are in the
      // model.
      waitFor("the actions") { editor.model.actionValueList.value.size == 2 }
      assertEquals("Login", editor.model.name.value)

      editor.addNewActionWithText("Tap on Continue")
      waitFor("the added action") { "    <action>Tap on Continue</action>\n  </actions>" in path.readText() }
      // The action added last, at index 2, moves to the front; the regex then checks the order
      // Continue, Sign in, tester across lines.
      editor.moveAction("Tap on Continue", 2, 0)
      waitFor("the move") { Regex("Continue.*Sign in.*tester", RegexOption.DOT_MATCHES_ALL) in path.readText() }
      // After the move, index 2 holds the tester action, which becomes Type "admin".
      runBlocking { editor.actionValueUpdatedWriteToFile(2, "Type \"admin\"") }
      // Index 1 now holds the Sign in action, so removing it leaves Continue and admin.
      editor.removeAction(1)
      waitFor("the removal") { "Sign in" !in path.readText() }
      assertEquals(
        "<journey name=\"Login\">\n  <description>Signs in</description>\n  <actions>\n" +
          "    <action>Tap on Continue</action>\n    <action>Type \"admin\"</action>\n  </actions>\n</journey>\n",
        path.readText(),
      )
      waitFor("the model") { editor.model.actionValueList.value.map { it.rawPrompt } == listOf("Tap on Continue", "Type \"admin\"") }

      // A run's steps are told to the editor's results listener; a step of another journey file is not.
      runBlocking { editor.model.onRunStarted() }
      val results = project.messageBus.syncPublisher(AndroidTestSuiteView.ANDROID_TEST_SUITE_TOPIC)
      val device = AndroidDevice("emulator-5554", "Pixel")
      // Results are tied to the editor through the test case's file name.
      fun case(fileName: String) = AndroidTestCase("c", fileName, "Journeys", AndroidTestCaseResult.IN_PROGRESS)
      results.onTestStepStarted(device, case("Login.xml"), AndroidTestStep("s0", 0, "Tap on Continue", AndroidTestCaseResult.IN_PROGRESS))
      assertEquals(TestStatus.LOADING, editor.model.testResults.value[0]?.testStatus)
      results.onTestStepFinished(device, case("Login.xml"), AndroidTestStep("s0", 0, "Tap on Continue", AndroidTestCaseResult.PASSED,
        mutableMapOf("Journeys.PromptComplete.prompt0.screenshot1" to "/tmp/shot1.png")))
      results.onTestStepFinished(device, case("Other.xml"), AndroidTestStep("s1", 1, "Type \"admin\"", AndroidTestCaseResult.FAILED))
      assertEquals(TestStatus.PASSED, editor.model.testResults.value[0]?.testStatus)
      assertEquals("/tmp/shot1.png", editor.model.testResults.value[0]?.artifacts?.single()?.screenshotImage)
      assertEquals(TestStatus.SCHEDULED, editor.model.testResults.value[1]?.testStatus)

      // A blank action inserted before them takes none of their results.
      editor.addNewActionAt(0)
      // Inserting at index 0 resets all three results to NONE instead of shifting the old results
      // onto new positions.
      assertEquals(List(3) { TestStatus.NONE }, editor.model.testResults.value.values.map { it.testStatus })
      // The pattern matches both <action> and <action/>, so the blank action counts however it is
      // written.
      waitFor("the blank action") { Regex("<action[>/]").findAll(path.readText()).count() == 3 }
    } finally {
      Disposer.dispose(split)
    }
  }
}
