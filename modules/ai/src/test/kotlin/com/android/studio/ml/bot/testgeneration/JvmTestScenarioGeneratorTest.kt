/*
 * Drives the test scenario generation action end to end against local model and AIDA servers. It
 * covers whether the action is offered at the caret, the config dialog, the prompt sent to the
 * model, how the answer becomes test methods and a written test file, and what happens when the
 * answer has no scenarios. The servers and the feature flag are set up once per class and closed
 * after all tests; the PER_CLASS lifecycle lets the init block and the non-static AfterAll share
 * them. Each test opens its own synced Gradle project holding Greeter.kt through
 * openGradleProject.
 */
package com.android.studio.ml.bot.testgeneration

import aidaserver.AidaServer
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.ChatService
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.PsiManager
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JCheckBox
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import modelserver.ModelServer
import org.jetbrains.kotlin.asJava.toLightClass
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JvmTestScenarioGeneratorTest {
  /**
   * Port 0 lets each server take a free port; the AIDA server is given the model server's
   * OpenAI-style base URL, and its own port is read back in init.
   */
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)
  /**
   * A class with a constructor property and two methods; the tests place carets with indexOf on
   * this text and compare prompt chunks and merged tests against it. The escaped dollars keep the
   * string templates as text in the Kotlin source.
   */
  private val source = "package demo\n\nclass Greeter(private val prefix: String) {\n" +
    "  fun greet(name: String): String = \"\$prefix \$name\"\n\n  fun shout(times: Int): String = \"HI\".repeat(times)\n}\n"

  /**
   * Order matters: the address property is set before the new AidaEndpoint replaces the registered
   * one, and the flag property is set before the flags service is replaced, so each new instance
   * is made after its property is in place.
   */
  init {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
    System.setProperty(FLAG, "true")
    // The registered flags (other tests put their own in place).
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, AndroidStudioGeminiFlags())
  }

  /**
   * Runs once after all tests because the lifecycle is per class; clearing the flag property keeps
   * later test classes from seeing it.
   */
  @AfterAll
  fun stop() {
    System.clearProperty(FLAG)
    aidaServer.close()
    modelServer.close()
  }

  @Test
  fun `tests proposed for a class with two methods name both and become a test file`() {
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    val (project, file, editor) = openGradleProject()
    // Fetched by id from the ActionManager, so this is the registered action instance.
    val action = ActionManager.getInstance().getAction("JvmTestScenarioGenerator") as JvmTestScenarioGenerator
    // Availability may not hold at once after the services are replaced, so it is polled for up to
    // 30 seconds.
    waitFor { StudioBot.getInstance().isAvailable() }

    // On the package line no class is at the caret: not offered. In the class: offered.
    editor.caretModel.moveToOffset(2)
    // Offset 2 lies inside "package demo", where no class is at the caret; update is called
    // directly and the presentation is read back.
    assertFalse(event(project, file, editor).also(action::update).presentation.isEnabledAndVisible)
    editor.caretModel.moveToOffset(source.indexOf("greet("))
    val inside = event(project, file, editor).also(action::update)
    assertTrue(inside.presentation.isEnabledAndVisible)
    assertEquals("Suggest Test Scenarios", inside.presentation.text)

    // The dialog the action opens, answered as a user does: all methods selected, OK.
    val dialog = answeredDialog(project, file)
    // The proposed test class name is the class name followed by Test.
    assertEquals("GreeterTest", dialog.testClassName)
    // Labels give parameter types and return type; Kotlin Int shows as int because the dialog is
    // built on the light (Java) view of the class.
    assertEquals(listOf("greet(String): String", "shout(int): String"), dialog.selectedMethods)

    val generator = run(project, file, editor, dialog)
    // No notification means every check before the work passed and the answer was parsed.
    assertEquals(emptyList(), generator.notificationsList.map { it.content })
    // The model's scenarios, one heading per method, became test methods under a comment naming the method.
    val signatures = generator.testSignatures
    assertTrue("  // greet(String): String" in signatures && "  // shout(int): String" in signatures, signatures)
    // The model server's answer yields four test methods across the two selected methods.
    assertEquals(4, Regex("@Test").findAll(signatures).count(), signatures)

    // Accepting writes the test file into the test source folder's package, as the action does for a new class.
    runBlocking {
      withContext(Dispatchers.EDT) {
        // buildTestFile runs on the EDT and runBlocking makes the test wait for it; the Ref set to
        // KOTLIN is why the written file is a .kt file.
        generator.buildTestFile(project, dialog.destinationDirectory, dialog.testClassName,
          Ref.ObjectRef<MimeType>().apply { element = MimeType.KOTLIN }, dialog.destinationPsiPackage)
      }
    }
    // The file lands under src/test/kotlin in the demo package, the destination and package the
    // dialog chose.
    val written = Files.readString(Path.of(project.basePath!!, "src/test/kotlin/demo/GreeterTest.kt"))
    // Only the first 18 lines are compared, the header and the greet tests; the shout tests are
    // checked by one signature below.
    assertEquals(
      """
      package demo

      import org.junit.Test

      class GreeterTest {
          // greet(String): String

          @Test
          fun `greet returns the expected result`() {
              // Check that greet gives the expected result for typical input
              // TODO implement test
          }

          @Test
          fun `greet with empty name`() {
              // Check how greet handles empty name
              // TODO implement test
          }
      """.trimIndent(),
      written.lines().take(18).joinToString("\n"),
    )
    assertTrue("fun `shout with negative times`()" in written, written)
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `the prompt names each selected method and holds the class, and merging reads the existing tests`() {
    val (project, file, _) = openGradleProject()
    val psiFile = PsiManager.getInstance(project).findFile(file) as KtFile
    // single() holds because Greeter.kt declares exactly one top-level class.
    val lightClass = (psiFile.declarations.single() as KtClassOrObject).toLightClass()!!
    // The folder of Greeter.kt itself serves as the test folder, so merging with class name
    // Greeter finds Greeter.kt there.
    val testFolder = PsiManager.getInstance(project).findDirectory(file.parent!!)!!
    // Gathers the event argument of every error reported through the callback passed below.
    val errors = mutableListOf<String>()
    // Each call writes into a fresh PromptBuilderImpl and returns what it built, so prompts never
    // share chunks.
    fun prompt(methods: List<String>, merge: Boolean, className: String): Prompt {
      val builder = PromptBuilderImpl(project)
      BaseScenarioPromptBuilder().testScenarioPrompt(TestScenarioPromptBuilder.TestScenarioPromptInput(
        builder, project, testFolder, methods, merge, className, lightClass, MimeType.KOTLIN,
        { _, event, _, _, _ -> errors += event }, null))
      return builder.build()
    }

    val single = prompt(listOf("greet(String): String", "shout(int): String"), false, "GreeterTest")
    // The system message is exactly the fixed scenario prompt, held in a single text chunk.
    assertEquals(TEST_SCENARIO_GENERATION_PROMPT, (single.messages[0] as Prompt.SystemMessage).chunks.single().let { (it as Prompt.TextChunk).text })
    val user = single.messages[1] as Prompt.UserMessage
    // The method labels are joined by a comma and space inside quotes, and the language word comes
    // from MimeType.KOTLIN.
    assertEquals("Please identify ALL the test scenarios and edge cases you would test in for methods \" greet(String): String, " +
      "shout(int): String \" given the following kotlin code", (user.chunks[0] as Prompt.TextChunk).text)
    // The code chunk holds the class from its declaration on, without the package line, and lists
    // Greeter.kt as the file it used.
    assertEquals(source.substring(source.indexOf("class")).trimEnd(), (user.chunks[1] as Prompt.CodeChunk).text.trimEnd())
    assertEquals(listOf(file), user.chunks[1].filesUsed.toList())

    // Merging: the first file of the folder whose name holds the class name is added after the note.
    val merged = prompt(listOf("greet(String): String"), true, "Greeter").messages[1] as Prompt.UserMessage
    // The merge note is chunk 2, after the request and the class code; the existing file's whole
    // text, package line included, is chunk 3.
    assertEquals(MERGE_WITH_EXISTING_PREFIX, (merged.chunks[2] as Prompt.TextChunk).text)
    assertEquals(source, (merged.chunks[3] as Prompt.CodeChunk).text)
    // No such file: the error is told and the message ends after the note.
    val missing = prompt(listOf("greet(String): String"), true, "NoSuchTest").messages[1] as Prompt.UserMessage
    // Three chunks: request, class code and note; the read failure is reported once, naming the
    // class.
    assertEquals(3, missing.chunks.size)
    assertEquals(listOf("Error reading from NoSuchTest"), errors)
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `scenario summaries become test method names per the test file's kind`() {
    // Kotlin unit tests keep the summary in backticks, without punctuation.
    assertEquals("@Test\nfun `greet handles a b`() {\n  // Why it matters\n  // TODO implement test\n}",
      ktUnitTestSignatureGenerator("greet handles a-b", "Why it matters"))
    // Android and Java tests: snake case, the first letter lowered.
    assertEquals("@Test\nfun greet_Handles_null_() {\n  // d\n  // TODO implement test\n}",
      KtAndroidTestSignatureGenerator("Greet Handles null!", "d"))
    // Java uses the same snake-case name as Android Kotlin tests; only the public void declaration
    // differs.
    assertEquals("@Test\npublic void greet_Handles_null_() {\n  // d\n  // TODO implement test\n}",
      JavaTestSignatureGenerator("Greet Handles null!", "d"))
  }

  @Test
  fun `an answer without scenarios writes nothing, tells so and hands the prompt to the chat`() {
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    val (project, file, editor) = openGradleProject()
    waitFor { StudioBot.getInstance().isAvailable() }
    // Services are swapped on the application, so the original StudioBot is kept and put back in
    // finally for later tests.
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    val real = StudioBot.getInstance()
    val sentToChat = CopyOnWriteArrayList<Prompt>()
    // A model answering in prose, and a chat that keeps what it is sent.
    app.replaceRegularServiceInstance(StudioBot::class.java, object : StudioBot by real {
      override fun model(project: Project, modelType: ModelType): Model = object : Model by real.model(project, modelType) {
        // The answer is two prose chunks, and the test expects the generator to find no scenarios
        // in them.
        override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> =
          flowOf(Content.TextContent("Test that greet greets.\n"), Content.TextContent("* shout, with a big number"))
      }

      override fun chat(project: Project): ChatService = object : ChatService by real.chat(project) {
        // Records the prompt instead of passing it to the real chat.
        override fun sendChatQuery(prompt: Prompt, entryPoint: ChatBotEvent.EntryPoint, displayText: String?) {
          sentToChat += prompt
        }
      }
    })
    try {
      // The caret is in shout, yet the dialog selects all methods, so the prompt sent to the chat
      // names both.
      editor.caretModel.moveToOffset(source.indexOf("shout("))
      val generator = run(project, file, editor, answeredDialog(project, file))
      assertEquals(listOf("Model did not generate well formatted test scenario response. Showing model response in Gemini chat window."),
        generator.notificationsList.map { it.content })
      // With no scenarios, the signatures are empty and no test file is written.
      assertEquals("", generator.testSignatures)
      assertTrue((sentToChat.single().messages[1].chunks[0] as Prompt.TextChunk).text.contains("greet(String): String, shout(int): String"))
      assertFalse(Files.exists(Path.of(project.basePath!!, "src/test/kotlin/demo/GreeterTest.kt")))
    } finally {
      app.replaceRegularServiceInstance(StudioBot::class.java, real)
      ProjectManager.getInstance().closeProject(project)
    }
  }

  /** The action's dialog for the file's class, answered: all methods selected, OK. */
  private fun answeredDialog(project: Project, file: VirtualFile): TestScenarioConfigDialog {
    val psiFile = PsiManager.getInstance(project).findFile(file) as KtFile
    // The dialog takes the class's light class, the package of the file's folder and the file's
    // module; every lookup is expected to succeed.
    val dialog = TestScenarioConfigDialog(
      project, (psiFile.declarations.single() as KtClassOrObject).toLightClass()!!,
      JavaDirectoryService.getInstance().getPackage(psiFile.containingDirectory)!!, ModuleUtilCore.findModuleForFile(psiFile)!!,
    )
    // Select all is clicked so the selection holds every method; clickDefaultButton then closes
    // the dialog as OK.
    checkBoxes(dialog.contentPanel!!).single { it.text == "Select all" }.doClick()
    dialog.clickDefaultButton()
    return dialog
  }

  /** Runs the action with [dialog] answered (the generator's test constructor) until its work ends. */
  private fun run(project: Project, file: VirtualFile, editor: Editor, dialog: TestScenarioConfigDialog): JvmTestScenarioGenerator {
    val generator = JvmTestScenarioGenerator(dialog, DumbService.getInstance(project), Logger.getInstance("test"),
      NotificationsManager.getNotificationsManager())
    generator.actionPerformed(event(project, file, editor))
    // The work starts only once the checks before it pass; a failed one is told as a notification (the work's own
    // notifications may already be there when it ends quickly).
    check(runCatching { generator.actionJob }.isSuccess) { generator.notificationsList.map { it.content } }
    // join waits for the background work, so testSignatures and notificationsList are final when
    // the generator is returned.
    runBlocking { generator.actionJob.join() }
    return generator
  }

  @Test
  fun `the registered Android builder tells a test folder's type through the folder's module`() {
    val (project, _, _) = openGradleProject()
    val folder = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Path.of(project.basePath!!, "src/test/kotlin"))!!
    // Exactly one Android builder is expected among all registered builders.
    val builder = TestScenarioPromptBuilder.allBuilders().filterIsInstance<com.android.studio.ml.testgeneration.AndroidTestScenarioPromptBuilder>().single()
    // A plain src/test/kotlin folder of a JVM module gives UNIT_TEST with an empty second value.
    assertEquals(TestScenarioPromptBuilder.TestType.UNIT_TEST to "", builder.getTargetTestType(PsiManager.getInstance(project).findDirectory(folder)!!))
    ProjectManager.getInstance().closeProject(project)
  }

  /** A Gradle project (Kotlin JVM) holding Greeter.kt, synced, with the file open in an editor. */
  private fun openGradleProject(): Triple<Project, VirtualFile, Editor> {
    val folder = Files.createTempDirectory("project")
    Files.writeString(folder.resolve("settings.gradle.kts"), "rootProject.name = \"demo\"\n")
    // The Kotlin JVM plugin gives the project main and test source sets, which is what makes a
    // module ending in .test appear after sync.
    Files.writeString(folder.resolve("build.gradle.kts"), "plugins {\n  kotlin(\"jvm\") version \"2.0.0\"\n}\n")
    Files.createDirectories(folder.resolve("src/main/kotlin/demo"))
    // The test root is created empty, so no test for Greeter exists there yet.
    Files.createDirectories(folder.resolve("src/test/kotlin"))
    Files.writeString(folder.resolve("src/main/kotlin/demo/Greeter.kt"), source)
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    // Sync runs in the background; the appearance of a .test module is taken as its end.
    waitFor { ModuleManager.getInstance(project).modules.any { it.name.endsWith(".test") } }
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("src/main/kotlin/demo/Greeter.kt"))!!
    // Opening with focus makes this file the selected text editor, which is read back on the next
    // line.
    FileEditorManager.getInstance(project).openFile(file, true)
    return Triple(project, file, FileEditorManager.getInstance(project).selectedTextEditor!!)
  }

  /**
   * Collects check boxes depth first through nested containers; a check box that is also a
   * container is searched as well.
   */
  private fun checkBoxes(container: Container): List<JCheckBox> =
    container.components.flatMap { listOfNotNull(it as? JCheckBox) + ((it as? Container)?.let(::checkBoxes) ?: emptyList()) }

  /**
   * The data context answers project, file, editor, PSI file and caret, and null for any other
   * key; the place is the editor popup menu.
   */
  private fun event(project: Project, file: VirtualFile, editor: Editor) = AnActionEvent.createFromDataContext("EditorPopup", null) { id ->
    when (id) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.VIRTUAL_FILE.name -> file
      CommonDataKeys.EDITOR.name -> editor
      CommonDataKeys.PSI_FILE.name -> PsiManager.getInstance(project).findFile(file)
      CommonDataKeys.CARET.name -> editor.caretModel.currentCaret
      else -> null
    }
  }

  /**
   * Checks the condition first, so a true one returns at once; otherwise polls every 20 ms and
   * fails with "timed out" after 30 seconds.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }

  private companion object {
    /**
     * The flag property set in init and cleared in stop.
     */
    const val FLAG = "studio.flags.studiobot.generate.test.scenarios"
  }
}
