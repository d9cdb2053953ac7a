package com.android.tools.idea.streaming.emulator.dialogs

import com.android.tools.idea.streaming.emulator.EmulatorController
import com.android.utils.throwIfCancellation
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Rectangle
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.WindowConstants
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KSuspendFunction1
import kotlin.reflect.KSuspendFunction2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A non-modal window of the emulator's extended controls, titled [title], whose content is [createPanel]. It keeps the
 * emulator's state in step with its controls: UI updaters registered while building the panel run on each [updateUi],
 * with [isUpdatingUi] set so that control listeners can tell programmatic changes from the user's. Errors show under
 * the content. Closing the window disposes it, which cancels its coroutines and runs the [onDispose] actions.
 */
abstract class AbstractExtendedControlsDialog(
  protected val emulator: EmulatorController,
  val title: String,
) : Disposable {
  /** The project the dialog was opened from, if any. */
  var project: Project? = null

  /** The key under which the window's bounds are kept between openings. */
  open val dimensionServiceKey: String
    get() = javaClass.name

  /** The context UI work runs in: the event dispatch thread. */
  val uiContext: CoroutineContext = Dispatchers.EDT

  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + uiContext)

  private val uiUpdaters = mutableListOf<() -> Unit>()
  private val disposeActions = mutableListOf<() -> Unit>()
  private val errorLabel = JLabel().apply { foreground = Color(0xC6, 0x28, 0x28); name = "errorLabel" }
  private var window: JDialog? = null
  private var content: JPanel? = null

  /** True while [updateUi] runs. */
  @get:JvmName("isUpdatingUiProperty")
  var isUpdatingUi: Boolean = false
    private set

  fun isUpdatingUi(): Boolean = isUpdatingUi

  /** Set once the user has changed anything in the emulator through this dialog. */
  @set:JvmName("setStateModifiedProperty")
  var isStateModified: Boolean = false

  fun setStateModified(modified: Boolean) {
    isStateModified = modified
  }

  /** The window, while it is showing: the window itself and its content pane. */
  val dialogWrapper: DialogWindow?
    get() = window?.let { DialogWindow(it, it.contentPane) }

  class DialogWindow(val window: java.awt.Window, val contentPane: java.awt.Container)

  /** The window's component, once made. */
  val parent: Component?
    get() = content

  /** The error text shown, or empty. */
  val errorText: String
    get() = errorLabel.text.orEmpty()

  protected abstract fun createPanel(): DialogPanel

  /** The dialog's content: the panel, with the error line under it. */
  fun createContent(): JPanel =
    content ?: JPanel(BorderLayout()).apply {
      add(createPanel(), BorderLayout.CENTER)
      errorLabel.border = BorderFactory.createEmptyBorder(4, 8, 4, 8)
      add(errorLabel, BorderLayout.SOUTH)
      content = this
    }

  /** Shows the window, or brings it to the front when it is showing. */
  fun show() {
    window?.let { it.toFront(); return }
    window = JDialog(null as java.awt.Frame?, title, false).apply {
      defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
      contentPane.add(createContent())
      pack()
      savedBounds[dimensionServiceKey]?.let { bounds = it } ?: setLocationRelativeTo(null)
      addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) {
          savedBounds[dimensionServiceKey] = this@apply.bounds
          window = null
          Disposer.dispose(this@AbstractExtendedControlsDialog)
        }
      })
      isVisible = true
    }
  }

  /** Closes the window. */
  fun close() {
    window?.dispose() ?: Disposer.dispose(this)
  }

  /** Runs [updater] on every [updateUi]. */
  fun registerUiUpdater(updater: () -> Unit) {
    uiUpdaters += updater
  }

  /** Runs [block], then the UI updaters, with [isUpdatingUi] set. */
  fun updateUi(block: () -> Unit = {}) {
    val wasUpdating = isUpdatingUi
    isUpdatingUi = true
    try {
      block()
      uiUpdaters.forEach { it() }
    }
    finally {
      isUpdatingUi = wasUpdating
    }
  }

  fun showError(message: String) {
    errorLabel.text = message
  }

  fun clearError() {
    errorLabel.text = ""
  }

  /** Runs [action] when the dialog is disposed. */
  fun onDispose(action: () -> Unit) {
    disposeActions += action
  }

  /**
   * A channel of states for the emulator: each state sent (the latest one, when they come faster than the emulator
   * takes them) is handed to [setter]. The emulator's states, from [streamer], are handed to [onStateChanged] on the
   * UI thread. A failure is shown as an error.
   */
  protected fun <T> createStateChannel(
    setter: KSuspendFunction2<EmulatorController, T, Unit>,
    onStateChanged: (T) -> Unit,
    streamer: (EmulatorController) -> Flow<T>,
  ): SendChannel<T> {
    val channel = Channel<T>(Channel.CONFLATED)
    val streaming = coroutineScope.launch {
      try {
        streamer(emulator).collect { state -> withContext(uiContext) { updateUi { onStateChanged(state) } } }
      }
      catch (e: Exception) {
        throwIfCancellation(e)
        withContext(uiContext) { showError(e.message ?: e.javaClass.simpleName) }
      }
    }
    coroutineScope.launch {
      for (state in channel) {
        try {
          setter(emulator, state)
        }
        catch (e: Exception) {
          throwIfCancellation(e)
          withContext(uiContext) { showError(e.message ?: e.javaClass.simpleName) }
        }
      }
    }
    onDispose {
      streaming.cancel()
      channel.close()
    }
    return channel
  }

  /**
   * A channel of states for the emulator, read first with [getter] and handed to [onStateLoaded] on the UI thread; each
   * state sent afterwards (the latest one, when they come faster than the emulator takes them) is handed to [setter].
   */
  protected fun <T> createStateChannel(
    getter: KSuspendFunction1<EmulatorController, T>,
    onStateLoaded: (T) -> Unit,
    setter: KSuspendFunction2<EmulatorController, T, Unit>,
  ): SendChannel<T> {
    val channel = Channel<T>(Channel.CONFLATED)
    val initialState = coroutineScope.launch {
      try {
        val state = getter(emulator)
        withContext(uiContext) { onStateLoaded(state) }
      }
      catch (e: Exception) {
        throwIfCancellation(e)
        withContext(uiContext) { showError(e.message ?: e.javaClass.simpleName) }
      }
    }
    coroutineScope.launch {
      initialState.join()
      for (state in channel) {
        try {
          setter(emulator, state)
        }
        catch (e: Exception) {
          throwIfCancellation(e)
          withContext(uiContext) { showError(e.message ?: e.javaClass.simpleName) }
        }
      }
    }
    onDispose {
      initialState.cancel()
      channel.close()
    }
    return channel
  }

  override fun dispose() {
    disposeActions.forEach { it() }
    disposeActions.clear()
    coroutineScope.cancel()
  }

  private companion object {
    val savedBounds = HashMap<String, Rectangle>()
  }
}
