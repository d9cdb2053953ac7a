/*
 * Translates Gradle test events into Android Studio's instrumented-test model and forwards them to
 * an AndroidTestSuiteView. Each map is keyed by the Gradle test id, and parentId links children to
 * their parents. A suite becomes a root only when its own output carries a
 * "[additionalTestArtifacts]deviceId=…" line, which puts a device in deviceMap. Tests are ignored
 * until an ancestor has a device, so the expected order is suite start, then device output, then
 * tests. Within a test's output, "Journeys.Prompt…" artifact keys create and update test steps.
 * Other artifacts attach to the step recorded as current for that test.
 */
package com.android.studio.ml.journeys.gradle

import com.android.sdklib.AndroidVersion
import com.android.tools.idea.log.LogWrapper
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDeviceType
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCaseResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestStep
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuiteResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.android.tools.idea.testartifacts.testsuite.temp.TestSuiteViewAdaptor
import com.android.utils.ILogger
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.externalSystem.model.task.event.FailureResult
import com.intellij.openapi.externalSystem.model.task.event.OperationResult
import com.intellij.openapi.externalSystem.model.task.event.SkippedResult
import com.intellij.openapi.externalSystem.model.task.event.SuccessResult
import com.intellij.openapi.externalSystem.model.task.event.TestAssertionFailure
import com.intellij.openapi.externalSystem.model.task.event.TestFailure
import org.jetbrains.plugins.gradle.execution.test.runner.events.TestEventXPPXmlView

/**
 * Converts the Gradle's output to the android-studio's internal data model (e.g. [AndroidDevice],
 * [AndroidTestSuite] and etc) so that the output can be displayed by Android Studio's test console.
 */
class JourneysTestSuiteViewAdaptor(private val runConfiguration: JourneysRunConfiguration) : TestSuiteViewAdaptor {

  /**
   * Child test or suite id to parent id. Root suites with an empty parent are never stored, so the
   * upward walk in getRootTestIdAndDevice falls through to "" there.
   */
  val parentId: MutableMap<String, String> = mutableMapOf()
  /**
   * Keyed by the id of the suite whose output announced a deviceId. That suite is treated as the
   * root for every descendant.
   */
  val deviceMap: MutableMap<String, AndroidDevice> = mutableMapOf()
  val testSuiteMap: MutableMap<String, AndroidTestSuite> = mutableMapOf()
  val testCaseMap: MutableMap<String, AndroidTestCase> = mutableMapOf()
  val testStepMap: MutableMap<String, AndroidTestStep> = mutableMapOf()
  /**
   * Test id to the step id of the prompt most recently started or completed. Plain artifacts and
   * the test's final result are applied to this step.
   */
  val currentTestStepForTestCaseMap: MutableMap<String, String> = mutableMapOf()

  /**
   * computeIfAbsent keeps an existing suite, and its accumulated test count, if the same suite id
   * starts twice. New suites start with a count of 0.
   */
  override fun onBeforeSuite(testIdentifier: TestIdentifier, executionConsole: AndroidTestSuiteView) {
    if (testIdentifier.parentId != "") {
      parentId[testIdentifier.id] = testIdentifier.parentId
    }
    testSuiteMap.computeIfAbsent(testIdentifier.id) {
      AndroidTestSuite(testIdentifier.id, testIdentifier.name, 0,
                       null,
                       runConfiguration)
    }
  }

  /**
   * The parent link is stored before the lookup so that the walk can start from this test's own
   * id.
   */
  override fun onBeforeTest(testIdentifier: TestIdentifier, executionConsole: AndroidTestSuiteView) {
    parentId[testIdentifier.id] = testIdentifier.parentId
    // Returns without showing the test when no ancestor has announced a device yet.
    val (rootTestSuiteId, device) = getRootTestIdAndDevice(testIdentifier.id) ?: return
    val rootTestSuite = testSuiteMap[rootTestSuiteId] ?: return
    val testCase = fetchOrCreateTestCase(testIdentifier, device)
    // The count grows by one on each start event and is reported on the root suite, not on any
    // intermediate suite.
    rootTestSuite.testCaseCount += 1
    executionConsole.onTestCaseStarted(device, rootTestSuite, testCase)
  }

  /**
   * fetchOrCreateTestCase is used so that a finish event still has a case to carry the result,
   * even if the start event returned early.
   */
  override fun onAfterTest(testIdentifier: TestIdentifier, result: OperationResult, executionConsole: AndroidTestSuiteView) {
    val (rootTestSuiteId, device) = getRootTestIdAndDevice(testIdentifier.id) ?: return
    val rootTestSuite = testSuiteMap[rootTestSuiteId] ?: return
    val testCase = fetchOrCreateTestCase(testIdentifier, device)
    applyResultToTestCase(device, testIdentifier.id, testCase, result, executionConsole)
    executionConsole.onTestCaseFinished(device, rootTestSuite, testCase)
  }

  override fun onAfterSuite(testIdentifier: TestIdentifier, result: OperationResult, executionConsole: AndroidTestSuiteView) {
    val (rootTestId, device) = getRootTestIdAndDevice(testIdentifier.id) ?: return
    // Only the device-owning root suite reports completion; nested suites end silently.
    if (rootTestId != testIdentifier.id) {
      return
    }
    val rootTestSuite = testSuiteMap[rootTestId] ?: return
    applyResultToTestSuite(rootTestSuite, result)
    executionConsole.onTestSuiteFinished(device, rootTestSuite)
  }

  /**
   * Output from a known test case feeds that case's logcat and artifacts. Any other output is
   * treated as suite-level: it is printed to the console, and its artifact lines may register the
   * device.
   */
  override fun onOutput(testIdentifier: TestIdentifier, output: String, contentType: OutputContentType, executionConsole: AndroidTestSuiteView) {
    val testCase = testCaseMap[testIdentifier.id]
    if (testCase != null) {
      output.lineSequence().forEach { line ->
        if (line.startsWith("[additionalTestArtifacts]")) {
          onTestCaseAdditionalTestArtifacts(testIdentifier.id, testCase, line, executionConsole)
        } else if (!line.isBlank()) {
          // Blank lines are dropped, and each kept line gets a trailing newline.
          testCase.logcat = testCase.logcat + line + "\n"
        }
      }
    } else {
      val contentType =
        when (contentType) {
          OutputContentType.STD_OUT -> ConsoleViewContentType.NORMAL_OUTPUT
          OutputContentType.STD_ERR -> ConsoleViewContentType.ERROR_OUTPUT
        }

      output.lineSequence().forEach { line ->
        if (line.startsWith("[additionalTestArtifacts]")) {
          // Padding with two empty strings guarantees that destructuring finds both parts. For
          // example, "deviceId=d1" gives ("deviceId", "d1"), and a line with no "=" gives (the
          // text, "").
          val (key, value) = line.substringAfter("[additionalTestArtifacts]").split("=", limit = 2) + listOf("", "")
          when (key) {
            "deviceId" -> {
              // The device id and name are both set to the reported value; a later
              // deviceDisplayName line can replace the name.
              val device = deviceMap.computeIfAbsent(testIdentifier.id) {
                AndroidDevice(value, value, "", AndroidDeviceType.LOCAL_EMULATOR, AndroidVersion.DEFAULT)
              }

              // This return leaves onOutput entirely, because forEach is inline. The remaining
              // lines of this output chunk are skipped when no suite exists for the id.
              val testSuite = testSuiteMap[testIdentifier.id] ?: return
              executionConsole.onTestSuiteScheduled(device)
              executionConsole.onTestSuiteStarted(device, testSuite)
            }
            "deviceDisplayName" -> {
              // Has an effect only if a deviceId line for the same id arrived earlier.
              deviceMap[testIdentifier.id]?.deviceName = value
            }
          }
        } else if (!line.isBlank()) {
          executionConsole.print(line, contentType)
        }
      }
    }
  }

  /**
   * Cached per Gradle id, so start and finish events share one case. Example: className
   * "a.FooTest" with name "bar" gives "a.FooTest.bar". If className equals the device id, the id
   * is just "bar".
   */
  private fun fetchOrCreateTestCase(testIdentifier: TestIdentifier, device: AndroidDevice): AndroidTestCase {
    return testCaseMap.computeIfAbsent(testIdentifier.id) {
      val className = if (testIdentifier.className == device.id) "" else testIdentifier.className
      val testId = if (className == "") testIdentifier.name else "${className}.${testIdentifier.name}"
      AndroidTestCase(testId, testIdentifier.name, className, "", AndroidTestCaseResult.IN_PROGRESS)
    }
  }

  /**
   * Every artifact is first stored on the test case. The key is then matched against the prompt
   * patterns in a fixed order, and the first match handles it and returns.
   */
  private fun onTestCaseAdditionalTestArtifacts(testId: String,
                                                testCase: AndroidTestCase,
                                                line: String,
                                                testSuiteView: AndroidTestSuiteView) {
    if (!line.startsWith("[additionalTestArtifacts]")) {
      return
    }
    val (key, value) = line.substringAfter("[additionalTestArtifacts]").split("=", limit = 2) + listOf("", "")
    testCase.additionalTestArtifacts[key] = value

    // This if, else-if, else chain is where we add the logic for parsing prompt outputs.
    // Prompt keys end in "prompt{promptIndex}", captured as the first regex group.
    // The complete key has a second group: the artifact key following the prompt index.

    val promptScheduledMatch = Regex("Journeys\\.PromptScheduled\\.prompt(\\d+)").matchEntire(key)
    // matchEntire requires the whole key to fit the pattern. For example,
    // "Journeys.PromptScheduled.prompt3" gives index 3. Digits too large for an Int give null, so
    // the artifact stays only on the test case.
    if (promptScheduledMatch != null) {
      val promptIndex = promptScheduledMatch.groupValues[1].toIntOrNull()
      if (promptIndex != null) {
        onPromptScheduled(testId, testCase, promptIndex, key, value, testSuiteView)
      }
      return
    }

    val promptStartedMatch = Regex("Journeys\\.PromptStarted\\.prompt(\\d+)").matchEntire(key)
    if (promptStartedMatch != null) {
      val promptIndex = promptStartedMatch.groupValues[1].toIntOrNull()
      if (promptIndex != null) {
        onPromptStarted(testId, testCase, promptIndex, key, value, testSuiteView)
      }
      return
    }

    // Example: "Journeys.PromptComplete.prompt2.result" gives index 2 and artifactKey "result".
    // The second group may be empty.
    val promptCompleteMatch = Regex("Journeys\\.PromptComplete\\.prompt(\\d+)\\.(.*)").matchEntire(key)
    if (promptCompleteMatch != null) {
      val promptIndex = promptCompleteMatch.groupValues.getOrNull(1)?.toIntOrNull() ?: return
      val artifactKey = promptCompleteMatch.groupValues.getOrNull(2) ?: return
      onPromptComplete(testId, testCase, promptIndex, artifactKey, key, value, testSuiteView)
      return
    }

    // Keys that match none of the four patterns fall through to the current step, or are dropped
    // when the test has no current step.
    val promptSkippedMatch = Regex("Journeys\\.PromptSkipped\\.prompt(\\d+)").matchEntire(key)
    if (promptSkippedMatch != null) {
      val promptIndex = promptSkippedMatch.groupValues[1].toIntOrNull()
      if (promptIndex != null) {
        onPromptSkipped(testId, testCase, promptIndex, key, value, testSuiteView)
      }
      return
    }

    // If not a prompt, fall back on adding the artifact to the most recent test step.
    // Since the test suite view does not have an artifact view outside of a test step, if this is not a prompt attach artifact to the
    // most recent test step.
    getCurrentTestStepForTestCase(testId)?.additionalTestArtifacts?.put(key, value)
  }

  /**
   * Received artifacts should be added to the test step record, and the test step UI should be updated.
   */
  private fun onPromptScheduled(testId: String,
                                testCase: AndroidTestCase,
                                promptIndex: Int,
                                key: String,
                                value: String,
                                testSuiteView: AndroidTestSuiteView) {
    // The map key uses the Gradle test id, while the step's own id is built from the display id
    // produced by fetchOrCreateTestCase; the two can differ.
    val testStepId = "${testId}.${promptIndex}"
    val testStep = testStepMap.computeIfAbsent(testStepId) {
      val testStepId = testCase.id + "." + promptIndex
      // A new step starts as SCHEDULED. An existing step keeps its current state, but still
      // receives the artifact and is reported again.
      AndroidTestStep(testStepId, promptIndex, value, AndroidTestCaseResult.SCHEDULED)
    }
    testStepMap[testStepId] = testStep
    testStep.additionalTestArtifacts.put(key, value)
    val (_, device) = getRootTestIdAndDevice(testId) ?: return
    // Scheduling is reported through onTestStepStarted but does not make the step current, so
    // plain artifacts do not attach to it.
    testSuiteView.onTestStepStarted(device, testCase, testStep)
  }

  private fun onPromptStarted(testId: String,
                                testCase: AndroidTestCase,
                                promptIndex: Int,
                                key: String,
                                value: String,
                                testSuiteView: AndroidTestSuiteView) {
    val testStepId = "${testId}.${promptIndex}"
    // A Started event without an earlier Scheduled event creates the step directly. The assignment
    // below moves a scheduled step to IN_PROGRESS.
    val testStep = testStepMap.computeIfAbsent(testStepId) {
      val testStepId = testCase.id + "." + promptIndex
      AndroidTestStep(testStepId, promptIndex, value, AndroidTestCaseResult.IN_PROGRESS)
    }
    testStep.additionalTestArtifacts.put(key, value)
    testStep.result = AndroidTestCaseResult.IN_PROGRESS
    val (_, device) = getRootTestIdAndDevice(testId) ?: return
    testSuiteView.onTestStepStarted(device, testCase, testStep)
    // Set only after a device is found. Without one, the early return leaves the previous current
    // step in place.
    currentTestStepForTestCaseMap[testId] = testStepId
  }

  private fun onPromptComplete(testId: String,
                               testCase: AndroidTestCase,
                               promptIndex: Int,
                               artifactKey: String,
                               key: String,
                               value: String,
                               testSuiteView: AndroidTestSuiteView) {
    val testStepId = "${testId}.${promptIndex}"
    // A Complete event for a step that was never scheduled or started is logged and dropped.
    val testStep = testStepMap[testStepId] ?: run {
      LOGGER.warning("Finished test step was never started: ${testStepId}")
      return
    }

    testStep.additionalTestArtifacts.put(key, value)
    // Only the "result" artifact changes the step's state; other Complete artifacts just re-report
    // the finished step.
    if (artifactKey == "result") {
      testStep.result = mapPromptCompleteResultToTestCaseResult(value)
    }
    val (_, device) = getRootTestIdAndDevice(testId) ?: return
    testSuiteView.onTestStepFinished(device, testCase, testStep)
    // The completed step stays current, so later plain artifacts and the test's final result still
    // land on it.
    currentTestStepForTestCaseMap[testId] = testStepId
  }

  private fun onPromptSkipped(testId: String,
                              testCase: AndroidTestCase,
                              promptIndex: Int,
                              key: String,
                              value: String,
                              testSuiteView: AndroidTestSuiteView) {
    val testStepId = "${testId}.${promptIndex}"
    // The device is looked up before the step. Skipping does not change which step is current.
    val (_, device) = getRootTestIdAndDevice(testId) ?: return
    val testStep = testStepMap[testStepId] ?: run {
      LOGGER.warning("Skipped test step was never started: ${testStepId}")
      return
    }
    testStep.result = AndroidTestCaseResult.SKIPPED
    testStep.additionalTestArtifacts.put(key, value)
    testSuiteView.onTestStepFinished(device, testCase, testStep)
  }

  /**
   * Any string other than the three known values is logged and treated as FAILED.
   */
  private fun mapPromptCompleteResultToTestCaseResult(result: String): AndroidTestCaseResult {
    return when (result) {
      "ABORTED" -> { AndroidTestCaseResult.CANCELLED }
      "SUCCESSFUL" -> { AndroidTestCaseResult.PASSED }
      "FAILED" -> { AndroidTestCaseResult.FAILED }
      else -> {
        LOGGER.warning("Unhandled prompt complete result: ${result}")
        AndroidTestCaseResult.FAILED
      }
    }
  }

  /**
   * Returns null when no step is current or the recorded step id is missing from testStepMap.
   */
  private fun getCurrentTestStepForTestCase(testId: String): AndroidTestStep? {
    currentTestStepForTestCaseMap[testId]?.let { testStepId ->
      return testStepMap[testStepId]
    } ?: run {
      return null
    }
  }

  /**
   * Walks up parentId until an id has a device. Example: test "t" has parent "s2", "s2" has parent
   * "s1", and the device is under "s1"; the walk goes t → s2 → s1 and returns ("s1", device). A
   * missing parent becomes "", which ends the loop.
   */
  private fun getRootTestIdAndDevice(testId: String): Pair<String, AndroidDevice>? {
    var rootTestId = testId
    var device = deviceMap[rootTestId]
    while (device == null && rootTestId != "") {
      rootTestId = parentId[rootTestId] ?: ""
      device = deviceMap[rootTestId]
    }
    return device?.let { rootTestId to it }
  }

  /**
   * Times come straight from Gradle's result, and the mapped state is applied to both the case and
   * its current step.
   */
  private fun applyResultToTestCase(device: AndroidDevice, testId: String, testCase: AndroidTestCase, result: OperationResult, testSuiteView: AndroidTestSuiteView) {
    testCase.startTimestampMillis = result.startTime
    testCase.endTimestampMillis = result.endTime
    val testCaseResult = mapOperationResultToTestCaseResult(result)
    testCase.result = testCaseResult

    if (result is FailureResult) {
      // A test failure contributes its stack trace and any other failure its message. Only the
      // first failure counts, and no failures gives "".
      testCase.errorStackTrace = result.failures.firstOrNull()?.let { failure ->
        when (failure) {
          is TestAssertionFailure, is TestFailure -> {
            (failure as TestFailure).stackTrace
          }
          else -> {
            failure.message
          }
        }
      } ?: ""
    }
    // The current step takes the test's final result. This overwrites any result that a Complete
    // prompt gave it.
    getCurrentTestStepForTestCase(testId)?.let { testStep ->
      testStep.result = testCaseResult
      testSuiteView.onTestStepFinished(device, testCase, testStep)
    }
  }

  /**
   * Result types other than the three handled ones are logged and counted as FAILED.
   */
  private fun mapOperationResultToTestCaseResult(result: OperationResult): AndroidTestCaseResult {
    return when (result) {
      is SuccessResult -> AndroidTestCaseResult.PASSED
      is SkippedResult -> AndroidTestCaseResult.SKIPPED
      is FailureResult -> AndroidTestCaseResult.FAILED
      else -> {
        LOGGER.warning("Unhandled test result: ${result}")
        AndroidTestCaseResult.FAILED
      }
    }
  }

  /**
   * A skipped suite is shown as CANCELLED. Unknown result types count as FAILED.
   */
  private fun applyResultToTestSuite(testSuite: AndroidTestSuite, result: OperationResult) {
    when (result) {
      is SuccessResult -> testSuite.result = AndroidTestSuiteResult.PASSED
      is SkippedResult -> testSuite.result = AndroidTestSuiteResult.CANCELLED
      is FailureResult -> testSuite.result = AndroidTestSuiteResult.FAILED
      else -> {
        LOGGER.warning("Unhandled test result: ${result}")
        testSuite.result = AndroidTestSuiteResult.FAILED
      }
    }
  }

  /**
   * Adds nothing of its own and defers entirely to TestSuiteViewAdaptor's implementation.
   */
  override fun processEvent(xml: TestEventXPPXmlView, executionConsole: AndroidTestSuiteView) {
    super.processEvent(xml, executionConsole)
  }

  companion object {
    /**
     * Shared by all instances for warnings about unknown results and about prompt steps that were
     * never started.
     */
    val LOGGER: ILogger = LogWrapper(JourneysTestSuiteViewAdaptor::class.java)
  }
}
