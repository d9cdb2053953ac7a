/*
 * Command-line entry point, registered as "game-tools", that finds an Android SDK, sets up usage
 * tracking and then runs a server or opens one tool window, depending on the mode. main tries the
 * SDK sources in order, hands the result to initializeSdk, logs a ping event and then dispatches
 * on the mode. Errors end the JVM through fatalHeadless or fatalDisplay, which return Nothing, so
 * values they guard count as non-null afterwards. Any other Throwable thrown after argument
 * parsing is logged and exits with status 1.
 */
package com.android.tools.game

import com.android.tools.analytics.CommonMetricsData
import com.android.tools.analytics.UsageTracker
import com.android.tools.idea.sdk.IdeSdks
import com.android.tools.idea.stats.AndroidStudioUsageTracker
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.intellij.analytics.AndroidStudioAnalytics
import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.platform.ide.bootstrap.hideSplash
import org.jetbrains.android.sdk.AndroidSdkUtils
import java.io.File
import java.util.UUID
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.event.HyperlinkEvent
import kotlin.system.exitProcess

class GameToolsStarter : ApplicationStarter {
  private val logger = Logger.getInstance(GameToolsStarter::class.java)

  override val commandName: String
    get() = "game-tools"

  override val isHeadless: Boolean
    get() = true

  // Any modality.
  override val requiredModality: Int
    get() = ApplicationStarter.ANY_MODALITY

  /**
   * Built from the --mode string by Mode::valueOf, so the text must match a name exactly; an
   * unknown name throws IllegalArgumentException, which reaches the catch-all handler and exits
   * with status 1.
   */
  private enum class Mode {
    SERVER,
    APP,
    VERIFY,
    VERIFY_SERVER,
  }

  /**
   * Chosen with --app-window in APP and VERIFY modes; startApp maps each value to a service that
   * builds the window.
   */
  private enum class AppWindow {
    PROFILER,
    SDK_MANAGER,
    AVD_MANAGER,
    DEVICE_EXPLORER,
    LOGCAT,
  }

  @Suppress("MoveVariableDeclarationIntoWhen")
  override fun main(args: List<String>) {
    val params = ArgumentParser()
    try {
      // Parse errors are reported without Swing, because the mode is not known yet.
      params.parse(args.toTypedArray())
    }
    catch (e: IllegalArgumentException) {
      fatalHeadless("Failed to parse arguments: ${e.message}")
    }

    try {
      // toInt throws NumberFormatException for a non-numeric port, which the Throwable handler
      // turns into exit status 1.
      val port = params.port?.toInt()
      val mode = params.mode?.let(Mode::valueOf)
      val appWindow = params.appWindow?.let(AppWindow::valueOf)

      // Each source is a lambda, so a later one runs only when every earlier one returns null;
      // with --sdk-path given, ANDROID_SDK_ROOT and the IDE setting are never read.
      val sdkPathOptions = listOf(
        // --sdk-path command line argument
        { params.sdkPath?.let(::File) },
        { System.getenv("ANDROID_SDK_ROOT")?.let(::File) },
        { IdeSdks.getInstance().androidSdkPath },
        AndroidSdkUtils::findValidAndroidSdkPath,
      )

      var sdkPath: File? = null
      for (option in sdkPathOptions) {
        sdkPath = option()
        if (sdkPath != null) break
      }
      // APP mode shows the error in a dialog; every other mode, including a missing mode, only
      // logs it.
      if (sdkPath == null) {
        val message = "Cannot find Android SDK on your system. Please install the Android SDK and set the 'ANDROID_SDK_ROOT' environment variable."
        if (mode == Mode.APP) {
          fatalDisplay(message)
        }
        else {
          fatalHeadless(message)
        }
      }

      // The !! cannot fail, because both fatal branches above return Nothing; normalize drops "."
      // and ".." segments, so "/opt/sdk/../sdk" becomes "/opt/sdk".
      initializeSdk(sdkPath!!.absoluteFile.normalize())

      AndroidStudioAnalytics.getInstance().initializeAndroidStudioUsageTrackerAndPublisher()
      // The hook also runs on the exitProcess calls below, so the tracker is deinitialized on
      // every exit path.
      Runtime.getRuntime().addShutdownHook(Thread { UsageTracker.deinitialize() })

      hideSplash()

      run {
        val keymap = KeymapManager.getInstance().activeKeymap
        // Clears every keyboard shortcut of these two actions in the active keymap.
        keymap.removeAllActionShortcuts("GotoAction")
        keymap.removeAllActionShortcuts("ShowSettings")
      }

      UsageTracker.log(
        AndroidStudioEvent.newBuilder()
          .setKind(AndroidStudioEvent.EventKind.GAME_TOOLS_PING)
          .setProductDetails(AndroidStudioUsageTracker.getProductDetails())
          .setMachineDetails(AndroidStudioUsageTracker.getMachineDetails(File(PathManager.getHomePath())))
          .setJvmDetails(CommonMetricsData.getJvmDetails())
      )

      // No project is opened, so the windows and the server get the default project.
      val project = ProjectManagerEx.getInstanceEx().defaultProject
      when (mode) {
        Mode.SERVER -> {
          // fatalHeadless returns Nothing, so port is smart-cast to Int on the next line.
          if (port == null) fatalHeadless("You must specify a port with '--port' in SERVER mode.")
          GameToolsServer(project, port).start()
        }
        Mode.APP -> {
          if (appWindow == null) {
            val options = AppWindow.values().joinToString(separator = "|") { it.toString() }
            fatalDisplay("You must specify a valid window to open with '--app-window [$options] in APP mode.")
          }
          startApp(project, appWindow)
        }
        Mode.VERIFY -> {
          if (appWindow == null) {
            val options = AppWindow.values().joinToString(separator = "|") { it.toString() }
            fatalHeadless("You must specify a valid window to open with '--app-window [$options] in VERIFY mode.")
          }
          // The window is closed as soon as it opens, which fires the close listener from startApp
          // and exits with status 0; this checks that the window can be built.
          startApp(project, appWindow).also { window -> window.addWindowOpenListener { window.close() } }
        }
        Mode.VERIFY_SERVER -> {
          // Starts and at once shuts down the server to check that it can start, then exits with
          // status 0.
          GameToolsServer(project, 0).apply {
            start()
            shutdown()
          }
          exitProcess(0)
        }
        else -> {
          val options = Mode.values().joinToString(separator = "|") { it.toString() }
          fatalHeadless("You must specify a mode with '--mode $options.")
        }
      }
    }
    catch (e: Throwable) {
      logger.error("GameToolsServer crashed!", e)
      exitProcess(1)
    }
  }

  /**
   * Write [message] to the log and halt the JVM. This method does not require Swing to be initialized.
   */
  private fun fatalHeadless(message: String): Nothing {
    val ideaLog = File(PathManager.getLogPath(), "idea.log")
    try {
      // The log path is added so the user knows where to look; if logging itself throws, the
      // process still exits.
      logger.error("$message For more details, see $ideaLog")
    }
    catch (e: Throwable) {
      // Ignore, just exit process.
    }
    exitProcess(1)
  }

  /**
   * Write [message] to the log and halt the JVM. This method initializes Swing to display the error to the user.
   */
  private fun fatalDisplay(message: String): Nothing {
    val ideaLog = File(PathManager.getLogPath(), "idea.log")
    try {
      // use the default label font for the message
      val font = JLabel().font
      // Copies the default label font into CSS, so the HTML text matches the rest of the dialog.
      val style = """
      font-family:${font.family};
      font-weight:${if (font.isBold) "bold" else "normal"};
      font-size:${font.size}pt;
    """.trimIndent()
      val messagePane = JEditorPane(
        "text/html",
        """
      <html>
        <body style="$style">
          $message
          <br>
          For more details, see the <a href="#placeholder">idea.log</a>.
        </body>
      </html>
      """.trimIndent()
      )
      // The href is never read; activating the link opens idea.log, which is resolved from
      // PathManager.
      messagePane.addHyperlinkListener { e: HyperlinkEvent ->
        if (e.eventType === HyperlinkEvent.EventType.ACTIVATED) {
          RevealFileAction.openFile(ideaLog)
        }
      }
      messagePane.isEditable = false
      messagePane.background = JLabel().background
      // The modal dialog blocks until the user closes it, and exitProcess runs after that.
      JOptionPane.showMessageDialog(null, messagePane, "Error", JOptionPane.ERROR_MESSAGE)
    } catch(e: Throwable) {
      // Ignore, just exit process.
    }
    exitProcess(1)
  }

  /**
   * Instantiate implementation of [app] service and render the content into window. Finally, add an appropriate window close listener to
   * exit the IDE upon window closing.
   */
  private fun startApp(project: Project, app: AppWindow): CommonWindowWrapper {
    val service = when (app) {
      AppWindow.PROFILER -> ProfilerServiceImpl()
      AppWindow.SDK_MANAGER -> SdkManagerServiceImpl()
      AppWindow.AVD_MANAGER -> AvdManagerServiceImpl()
      AppWindow.DEVICE_EXPLORER -> DeviceFileExplorerServiceImpl()
      AppWindow.LOGCAT -> LogcatServiceImpl()
    }
    // A random UUID gives each window its own id.
    val windowId = UUID.randomUUID().toString()
    return service.createWindow(windowId, project).also {
      // Closing the window ends the whole process with status 0.
      it.addWindowCloseListener { exitProcess(0) }
    }
  }

  /**
   * Check that SDK is in a good shape, then initialize it.
   */
  private fun initializeSdk(sdkPath: File) {
    // mkdirs creates platforms and any missing parent folders; its false result when the folder
    // already exists is ignored.
    with(File(sdkPath, "platforms")) { mkdirs() }
    // Set SDK path.
    ApplicationManager.getApplication().runWriteAction {
      IdeSdks.getInstance().setAndroidSdkPath(sdkPath)
    }
    // Reads the path back after setting it; the != true check also fails when the getter returns
    // null.
    if (IdeSdks.getInstance().androidSdkPath?.exists() != true) {
      fatalHeadless("Cannot set Android SDK path")
    }
  }
}
