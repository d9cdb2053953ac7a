/*
 * Runs the `cvd` command-line tool as child processes to create, list, start and stop Cuttlefish
 * devices. create and fleet gather standard output through a listener, start the process, suspend
 * in awaitExit until it ends, and parse the JSON from the first '{' onward with Gson. A non-zero
 * exit code, output with no '{', or malformed JSON each yield null. create also shows the process
 * output in a "Log" tab of the "Cuttlefish" tool window, doing that UI work on the EDT before the
 * process is started. start and stop return only the exit code.
 */
package com.android.tools.cuttlefish

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class CuttlefishDeviceManagerImpl: CuttlefishDeviceManager {

  private val logger = Logger.getInstance(CuttlefishDeviceManagerImpl::class.java)

  /**
   * The result is null on a non-zero exit code, on output without '{', or on a
   * JsonSyntaxException; other exceptions from parsing propagate to the caller.
   */
  override suspend fun create(project: Project, cuttlefishDeviceConfig: CuttlefishDeviceConfig): CvdGroup? {
    val commandLine =  createCommandFromConfig(cuttlefishDeviceConfig)
    val outputBuilder = StringBuilder()

    // Only STDOUT chunks are kept for parsing, so stderr text reaches the console but never the
    // JSON.
    val processHandler = OSProcessHandler(commandLine).apply {
      addProcessListener(object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          val text = event.text
          if (outputType == ProcessOutputTypes.STDOUT) {
            outputBuilder.append(text)
          }
        }

      })
    }

    // If the tool window is missing, only this block returns: the process still runs and is
    // parsed, just without a console.
    withContext(Dispatchers.EDT) {
      val toolWindowManager = ToolWindowManager.getInstance(project)
      val log = toolWindowManager.getToolWindow("Cuttlefish") ?: run {
        logger.error("Error initializing cuttlefish tool window log tab")
        return@withContext
      }
      var consoleView: ConsoleView
      // An existing "Log" tab is reused and cleared, and its component is cast to ConsoleView;
      // otherwise a new console is created and added as that tab.
      log.contentManager.findContent("Log")?.let {
        consoleView = it.component as ConsoleView
        consoleView.clear()
      } ?: run {
        consoleView = ConsoleViewImpl(project, true)
        val content = ContentFactory.getInstance().createContent(consoleView.component, "Log", true)
        log.contentManager.addContent(content)
      }
      // The console is attached before startNotify so it receives the output from the start.
      consoleView.attachToProcess(processHandler)
    }


    // Both the output listener and the console are registered before output starts flowing.
    processHandler.startNotify()
    val exitCode = awaitExit(processHandler)

    if (exitCode != 0) {
      logger.debug("Cvd group: non 0 exit code returned: $exitCode")
      return null
    }

    //cvd create adds output before the json one
    val fullOutput = outputBuilder.toString()
    // For example, "Launching\n{...}" gives index 10, so the substring begins at the brace.
    val jsonStartIndex = fullOutput.indexOf('{')
    if (jsonStartIndex == -1) {
      logger.debug("Cvd create: Can't find json index")
      return null
    }
    val instanceGroups: CvdGroup? = try {
      gson.fromJson(fullOutput.substring(jsonStartIndex), CvdGroup::class.java)
    } catch (e: JsonSyntaxException) {
      logger.error("Cvd create: exception during serialization: $e")
      null
    }
    return instanceGroups
  }

  /**
   * Each config type produces one of three command shapes.
   */
  private fun createCommandFromConfig(cuttlefishDeviceConfig: CuttlefishDeviceConfig): GeneralCommandLine {
    val commandLine = GeneralCommandLine()
    when (cuttlefishDeviceConfig) {
      is CuttlefishDefaultLocalBuildDeviceConfig -> {
        val defaultLocalBuildCommand =
          "source build/envsetup.sh && lunch ${cuttlefishDeviceConfig.lunchTarget} && cvd create"
        // The line runs through bash -c so that source and lunch set up the environment in the
        // same shell that then runs cvd create, from repoRoot.
        commandLine.withExePath("/bin/bash").withParameters("-c").withParameters(defaultLocalBuildCommand)
          .withWorkDirectory(cuttlefishDeviceConfig.repoRoot)
      }

      is CuttlefishLocalBuildDeviceConfig -> {

        // The two environment variables point cvd at the target and host build outputs; --config
        // is added only when config is non-null.
        commandLine.withExePath("cvd").withParameters("create")
          .withEnvironment("ANDROID_PRODUCT_OUT", cuttlefishDeviceConfig.targetPath)
          .withEnvironment("ANDROID_HOST_OUT", cuttlefishDeviceConfig.hostPath)
        cuttlefishDeviceConfig.config?.let {
          commandLine.withParameters("--config=${cuttlefishDeviceConfig.config}")
        }
      }

      is CuttlefishCanonicalDeviceConfig -> {
        // --override is added only when overrideFlags is non-null.
        commandLine.withExePath("cvd").withParameters("create")
          .withParameters("--config_file=${cuttlefishDeviceConfig.canonicalConfigPath}")
        cuttlefishDeviceConfig.overrideFlags?.let {
          commandLine.withParameters("--override=${cuttlefishDeviceConfig.overrideFlags}")
        }
      }
    }
    return commandLine
  }

  /**
   * Follows the same capture, wait and parse steps as create, without a console.
   */
  override suspend fun fleet(): CvdFleet? {
    val commandLine = GeneralCommandLine("cvd", "fleet")
    val processHandler = OSProcessHandler(commandLine)
    val outputBuilder = StringBuilder()
    processHandler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        val text = event.text
        if (outputType == ProcessOutputTypes.STDOUT) {
          outputBuilder.append(text)
        }
      }

    })

    processHandler.startNotify()
    val exitCode = awaitExit(processHandler)

    if (exitCode != 0) {
      logger.debug("Cvd fleet: non 0 exit code returned: $exitCode")
      return null
    }

    //cvd fleet adds output before the json one
    val fullOutput = outputBuilder.toString()
    // For example, "Fleet:\n{...}" gives index 7.
    val jsonStartIndex = fullOutput.indexOf('{')
    if (jsonStartIndex == -1) {
      logger.debug("Cvd fleet: Can't find json index")
      return null
    }
    val instanceGroups: CvdFleet? = try {
      gson.fromJson(fullOutput.substring(jsonStartIndex), CvdFleet::class.java)
    } catch (e: JsonSyntaxException) {
      logger.error("Cvd fleet: exception during serialization: $e")
      null
    }
    return instanceGroups
  }

  /**
   * Suspends until the process ends and resumes with its exit code; the AtomicBoolean lets only
   * one of the two resume paths win.
   */
  private suspend fun awaitExit(processHandler: OSProcessHandler): Int = suspendCancellableCoroutine<Int> { cont ->
    val resumed = AtomicBoolean(false)
    val listener = object : ProcessListener {
      override fun startNotified(event: ProcessEvent) {}
      // The listener removes itself before resuming so it is not left on the handler.
      override fun processTerminated(event: ProcessEvent) {
        processHandler.removeProcessListener(this)
        if (resumed.compareAndSet(false, true) && cont.isActive) cont.resume(event.exitCode)
      }
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
      override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}
    }
    processHandler.addProcessListener(listener)
    // The process may have ended before the listener was added, so its exit code is read here.
    if (processHandler.isProcessTerminated) {
      // If the handler reports termination but no exit code yet, the listener path is left to
      // resume instead.
      processHandler.exitCode?.let { code ->
        processHandler.removeProcessListener(listener)
        if (resumed.compareAndSet(false, true) && cont.isActive) cont.resume(code)
      }
    }
    // When the waiting coroutine is cancelled, the listener is dropped and a process that is not
    // already ending is destroyed.
    cont.invokeOnCancellation {
      processHandler.removeProcessListener(listener)
      if (!processHandler.isProcessTerminating && !processHandler.isProcessTerminated) {
        // stop the process that is still running
        processHandler.destroyProcess()
      }
    }
  }

  /**
   * No output is captured; the caller gets the raw exit code of cvd stop for that group and
   * instance.
   */
  override suspend fun stop(instanceGroup: String, instanceName: String): Int {
    val commandLine = GeneralCommandLine("cvd")
    commandLine.withParameters("--group_name=$instanceGroup", "--instance_name=$instanceName", "stop")
    val processHandler = OSProcessHandler(commandLine)
    processHandler.startNotify()
    val exitCode = awaitExit(processHandler)
    return exitCode
  }

  /**
   * Same as stop but runs cvd start; the exit code is returned unchanged.
   */
  override suspend fun start(instanceGroup: String, instanceName: String): Int {
    val commandLine = GeneralCommandLine("cvd")
    commandLine.withParameters("--group_name=$instanceGroup", "--instance_name=$instanceName", "start")
    val processHandler = OSProcessHandler(commandLine)
    processHandler.startNotify()
    val exitCode = awaitExit(processHandler)
    return exitCode
  }

  companion object {
    /**
     * A single Gson instance is shared by the create and fleet parsers.
     */
    private val gson = Gson()
  }
}
