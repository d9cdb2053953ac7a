/*
 * Stores a journey file path and a module name as a run configuration, and runs that journey as a
 * test on one device. Executing the configuration creates a console and a JourneyProcessHandler;
 * no OS process is started. When the platform calls startNotify, the handler launches a coroutine.
 * That coroutine reads the file's actions and performs each one through a JourneyExecutionAgent,
 * printing to the console and publishing suite, case and step events on the Android test suite
 * topic. The run ends with exit code 0 if every action passed and 1 otherwise, whether it
 * finishes, fails or is stopped.
 */
package com.android.studio.ml.journeys.gradle

import com.android.adblib.serialNumber
import com.android.studio.ml.ablue.JourneyAction
import com.android.studio.ml.ablue.JourneyExecutionAgent
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.device.currentRunningDevices
import com.android.studio.ml.journeys.JourneyDomElement
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCaseResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestStep
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuiteResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.google.aiplugin.agents.InvocationContext
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.execution.configurations.RunConfigurationOptions
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.xml.DomManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The run configurations of journey files: one journey file of a module, run on the device. */
class JourneysRunConfigurationType :
  SimpleConfigurationType("JourneysRunConfiguration", "Journey", "Runs a journey file on a device",
                          NotNullLazyValue.createValue { AllIcons.Actions.Execute }) {
  // New journey configurations are created from this template, so they start with empty path and
  // module fields.
  override fun createTemplateConfiguration(project: Project) = JourneysRunConfiguration(project, this)

  // This is the class the platform instantiates for the stored state, which is what lets the
  // settings getter cast options to it.
  override fun getOptionsClass() = JourneysRunConfigurationOptions::class.java
}

/** The stored state of a journey run configuration: its journey file and module. */
class JourneysRunConfigurationOptions : RunConfigurationOptions() {
  /**
   * Both fields default to an empty string; the wrapping properties below turn a null into an
   * empty string as well.
   */
  var journeyFilePath: String? by string("")
  var moduleName: String? by string("")
}

/**
 * The run of one journey file of a module: its actions are performed one after another on the running device by the
 * journey execution agent with the chat's model, and each action's result is told, as a step of the journey's test
 * case (its method name the file's name), to the Android test results listeners.
 */
class JourneysRunConfiguration(project: Project, factory: ConfigurationFactory, name: String? = null) :
  LocatableConfigurationBase<JourneysRunConfigurationOptions>(project, factory, name) {
  /**
   * The cast holds because getOptionsClass names JourneysRunConfigurationOptions.
   */
  private val settings
    get() = options as JourneysRunConfigurationOptions

  var journeyFilePath: String
    get() = settings.journeyFilePath.orEmpty()
    set(value) {
      settings.journeyFilePath = value
    }

  var moduleName: String
    get() = settings.moduleName.orEmpty()
    set(value) {
      settings.moduleName = value
    }

  /**
   * The stored path is the VirtualFile path, which runJourney looks up again and
   * GradleJourneysRunToken compares by exact string equality.
   */
  fun setJourney(file: VirtualFile, module: Module) {
    journeyFilePath = file.path
    moduleName = module.name
  }

  /**
   * Each execute gets a fresh console and handler, and nothing runs until the handler's
   * startNotify is called.
   */
  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState = object : RunProfileState {
    override fun execute(executor: Executor, runner: com.intellij.execution.runners.ProgramRunner<*>): DefaultExecutionResult {
      val console = TextConsoleBuilderFactory.getInstance().createBuilder(project).console
      return DefaultExecutionResult(console, JourneyProcessHandler(this@JourneysRunConfiguration, console))
    }
  }
}

private class JourneyProcessHandler(private val configuration: JourneysRunConfiguration, private val console: ConsoleView) :
  ProcessHandler() {
  /**
   * Runs the journey off the calling thread; destroyProcessImpl cancels this scope to stop the
   * run.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Ensures notifyProcessTerminated is called once, whether the coroutine or destroyProcessImpl
   * ends the run first.
   */
  private val ended = AtomicBoolean()

  override fun startNotify() {
    // Calling super first makes listeners see the start before any output or termination from the
    // coroutine.
    super.startNotify()
    scope.launch {
      val passed = try {
        runJourney()
      } catch (e: CancellationException) {
        false
      } catch (e: Exception) {
        console.print("${e.message ?: e}\n", ConsoleViewContentType.ERROR_OUTPUT)
        false
      }
      end(if (passed) 0 else 1)
    }
  }

  /**
   * Ends at once with 1 instead of waiting for the coroutine to stop.
   */
  override fun destroyProcessImpl() {
    scope.cancel()
    end(1)
  }

  private fun end(exitCode: Int) {
    if (ended.compareAndSet(false, true)) notifyProcessTerminated(exitCode)
  }

  /** Performs the journey's actions in order, up to the first that fails; true when all passed. */
  private suspend fun runJourney(): Boolean {
    val project = configuration.project
    // The refresh lets a file written to disk since the last VFS scan be found; if no file is
    // there, the run fails.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(configuration.journeyFilePath)
      ?: error("The journey file ${configuration.journeyFilePath} is not there")
    // PSI and DOM access needs a read action; the file not being XML, having no journey root, or
    // having no actions all lead to the error below. Each action's text is trimmed.
    val actions = readAction {
      val xmlFile = PsiManager.getInstance(project).findFile(file) as? XmlFile
      xmlFile?.let { DomManager.getDomManager(project).getFileElement(it, JourneyDomElement::class.java) }
        ?.rootElement?.actions?.items?.map { it.value.trim() }
    } ?: error("${file.name} is no valid journey")
    val model = ChatModelManager.getInstance().getCurrentChatModelOrDefault() ?: error("No chat model is set up to run the journey")
    // Having zero devices and having two or more devices both fail here.
    val handle = project.currentRunningDevices().singleOrNull() ?: error("Journeys run on one running device: start or connect one")
    val serial = handle.state.connectedDevice?.serialNumber ?: error("The device disconnected")
    val device = AndroidDevice(serial, handle.state.properties.title)

    // Listeners are called synchronously on this coroutine's thread.
    val results = project.messageBus.syncPublisher(AndroidTestSuiteView.ANDROID_TEST_SUITE_TOPIC)
    val suite = AndroidTestSuite(configuration.journeyFilePath, file.nameWithoutExtension, 1, runConfiguration = configuration)
    // The id is the base name plus the full name, so for login.xml the id is login.login.xml and
    // the method name is login.xml.
    val testCase = AndroidTestCase("${file.nameWithoutExtension}.${file.name}", file.name, "", AndroidTestCaseResult.IN_PROGRESS)
    results.onTestCaseStarted(device, suite, testCase)
    var passed = true
    for ((index, action) in actions.withIndex()) {
      // Step ids and indexes are 0-based, so the first step of login.xml is login.login.xml.0,
      // while the console numbers it 1.
      val step = AndroidTestStep("${testCase.id}.$index", index, action, AndroidTestCaseResult.IN_PROGRESS)
      results.onTestStepStarted(device, testCase, step)
      console.print("${index + 1}. $action\n", ConsoleViewContentType.SYSTEM_OUTPUT)
      passed = try {
        val prompt = buildPrompt(project) { userMessage { text(action, emptyList()) } }
        // An action passes only if no function call response reports a status other than OK and
        // nothing is thrown.
        var failedCalls = 0
        // Each action gets its own agent, built around just that action, and a prompt holding only
        // its text.
        JourneyExecutionAgent(listOf(JourneyAction(action))).run(InvocationContext.create(project, "journey"), model, prompt).collect {
          if (it is Content.FunctionCallResponse && it.status != Content.FunctionCallResponse.Status.OK) failedCalls++
          console.print(describe(it), ConsoleViewContentType.NORMAL_OUTPUT)
        }
        console.print("\n", ConsoleViewContentType.NORMAL_OUTPUT)
        failedCalls == 0
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        console.print("${e.message ?: e}\n", ConsoleViewContentType.ERROR_OUTPUT)
        false
      }
      // The result must be set before onTestStepFinished, because listeners read it from the step.
      step.result = if (passed) AndroidTestCaseResult.PASSED else AndroidTestCaseResult.FAILED
      results.onTestStepFinished(device, testCase, step)
      // Actions after the first failure are never started, and no events are sent for them.
      if (!passed) break
    }
    // With an empty action list the loop never runs, so the case and the suite are both reported
    // as passed.
    testCase.result = if (passed) AndroidTestCaseResult.PASSED else AndroidTestCaseResult.FAILED
    results.onTestCaseFinished(device, suite, testCase)
    suite.result = if (passed) AndroidTestSuiteResult.PASSED else AndroidTestSuiteResult.FAILED
    results.onTestSuiteFinished(device, suite)
    return passed
  }

  /**
   * A function call appears on its own line with its arguments; a response shows its status and
   * only the first line of its text.
   */
  private fun describe(content: Content): String = when (content) {
    is Content.FunctionCall -> "\n${content.name} ${content.args}\n"
    is Content.FunctionCallResponse -> "-> ${content.status}: ${content.response.lines().firstOrNull().orEmpty()}\n"
    else -> content.text
  }
}
