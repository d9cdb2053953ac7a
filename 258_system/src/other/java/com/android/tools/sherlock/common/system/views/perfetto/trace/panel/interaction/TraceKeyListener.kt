package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.info.ViewKeyboardShortcutsDialog
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlowHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TracePanel
import com.intellij.util.getApplication

import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.InputEvent.ALT_DOWN_MASK as ALT_MASK
import java.awt.event.InputEvent.CTRL_DOWN_MASK as CTRL_MASK
import java.awt.event.InputEvent.META_DOWN_MASK as META_MASK
import java.awt.event.InputEvent.SHIFT_DOWN_MASK as SHIFT_MASK
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.KeyEvent.VK_ADD
import java.awt.event.KeyEvent.VK_ALT
import java.awt.event.KeyEvent.VK_CONTROL
import java.awt.event.KeyEvent.VK_DOWN
import java.awt.event.KeyEvent.VK_ESCAPE
import java.awt.event.KeyEvent.VK_F
import java.awt.event.KeyEvent.VK_LEFT
import java.awt.event.KeyEvent.VK_M
import java.awt.event.KeyEvent.VK_META
import java.awt.event.KeyEvent.VK_RIGHT
import java.awt.event.KeyEvent.VK_SHIFT
import java.awt.event.KeyEvent.VK_SLASH
import java.awt.event.KeyEvent.VK_SUBTRACT
import java.awt.event.KeyEvent.VK_UP
import java.util.ArrayDeque
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Listens for keyboard events to handle navigation, search, and selection management within the
 * perfetto view.
 *
 * Supports:
 * - Panning (A, D, Left, Right horizontally; Q, E, Up, Down vertically) and zooming (W, S, =, -).
 * - Repeated panning/zooming while keys are held down.
 * - Global shortcuts for Search (Cmd/Ctrl+F or /), Highlight (M), Selection Reset (Esc) and the
 *   keyboard shortcuts dialog (Shift+/).
 * - Flow navigation (Square brackets to navigate flows).
 * - Auto-zoom to selection/highlight (F).
 */
class TraceKeyListener(
  private val controller: TraceViewportController,
  private val state: PerfettoTraceState,
  private val flowHandler: FlowHandler,
  private val panels: List<TracePanel>,
  private val highlightHandler: HighlightHandler,
  private val focusSearch: () -> Unit,
) : KeyAdapter(),
  FocusListener,
  PerfettoTraceState.Listener,
  HighlightHandler.Listener {

  /**
   * Which kinds of context Escape can clear. Their order on the stack decides which one is cleared
   * first.
   */
  private enum class ContextualState {
    SELECTION,
    HIGHLIGHT,
  }

  /**
   * Holds each state at most once. The last element is the most recently activated context, and
   * Escape pops it first.
   */
  private val contextStack = ArrayDeque<ContextualState>()
  /**
   * Lets onHighlightChanged ignore notifications that leave the highlight value unchanged, so the
   * stack order is kept.
   */
  private var lastHighlight = highlightHandler.highlight

  /**
   * Non-modifier key codes currently held. add returns false for auto-repeated presses of a key
   * already down, so single-press actions fire once per physical press.
   */
  private val down = mutableSetOf<Int>()
  private var modifiers = 0
  /**
   * Generation counter. Every new schedule and every final key release bumps it, so any pending
   * timer task holding an older id stops repeating.
   */
  private val scheduled = AtomicInteger()
  /**
   * Daemon timer, so it never keeps the JVM alive. Its tasks hop back to the UI thread via
   * invokeLater.
   */
  private val timer = Timer("TraceKeyListenerTimer", true)

  init {
    state.addListener(this)
    highlightHandler.addListener(this)
    if (state.selections != null || state.selectedThreads.isNotEmpty()) {
      contextStack.addLast(ContextualState.SELECTION)
    }
    if (highlightHandler.highlight != TimeSpan.ZERO) {
      contextStack.addLast(ContextualState.HIGHLIGHT)
    }
  }

  override fun onSelectionChanged(selection: Selection.Selections?) {
    // Removing and re-adding moves the selection to the top, so the newest context is cleared
    // first.
    contextStack.remove(ContextualState.SELECTION)
    val hasSelection = selection != null || state.selectedThreads.isNotEmpty()
    if (hasSelection) {
      contextStack.addLast(ContextualState.SELECTION)
    }
  }

  override fun onHighlightChanged() {
    val currentHighlight = highlightHandler.highlight
    if (currentHighlight == lastHighlight) return
    lastHighlight = currentHighlight

    contextStack.remove(ContextualState.HIGHLIGHT)
    if (currentHighlight != TimeSpan.ZERO) {
      contextStack.addLast(ContextualState.HIGHLIGHT)
    }
  }

  /**
   * Cleans up the contextual stack, returning true if an action was performed, false otherwise.
   */
  private fun handleEscape(): Boolean {
    // First, prioritise any explicitly contextual states on the stack
    while (contextStack.isNotEmpty()) {
      // If a popped state is already empty, the loop moves on to the next entry instead of
      // consuming the key press.
      when (contextStack.removeLast()) {
        ContextualState.HIGHLIGHT -> if (highlightHandler.highlight != TimeSpan.ZERO) {
          highlightHandler.setHighlight(TimeSpan.ZERO)
          return true
        }
        ContextualState.SELECTION -> if (state.resetSelections()) return true
      }
    }

    // Fallbacks: If stack is empty or the explicitly tracked states are already empty,
    // check all available empty states for potentially untracked lingering selections.
    if (state.resetSelections()) return true

    if (highlightHandler.highlight != TimeSpan.ZERO) {
      highlightHandler.setHighlight(TimeSpan.ZERO)
      return true
    }

    return false
  }

  override fun keyPressed(e: KeyEvent) {
    val keyCode = e.keyCode
    if (isModifierKey(keyCode)) {
      modifiers = getModifiers(e)
    } else if (down.add(keyCode)) {
      modifiers = getModifiers(e)
      // Shortcuts handled here are consumed. Only unhandled keys start the pan/zoom repeat loop.
      if (!handleSingleKeyPressEvents(keyCode)) {
        schedule()
      }
    }
  }

  /**
   * An area highlight takes precedence over the selection as the range to focus on.
   */
  private fun centerOrFit() {
    val newRange =
      TraceZoomUtils.calculateFocusedRange(
        if (highlightHandler.hasAreaSelection) highlightHandler.highlight else getSelectionRange(),
        highlightHandler.highlight,
        state.visibleTime,
        state.traceTime,
        PerfettoTraceState.MAX_ZOOM_SPAN.inWholeNanoseconds
      )
    state.visibleTime = newRange
  }

  override fun keyReleased(e: KeyEvent) {
    val keyCode = e.keyCode
    if (isModifierKey(keyCode)) {
      // Clears the released modifier's bit explicitly instead of trusting the event's flags.
      modifiers = getModifiers(e) and getModifierMask(keyCode).inv()
    } else {
      down.remove(keyCode)
      if (down.isEmpty()) {
        // No more event scheduled after this trigger.
        // Execute the current sequence one last time.
        handleKeyEvents()
        // Invalidates the pending timer id and ends the repeat loop. Releasing only one of several
        // held keys keeps the loop running for the rest.
        scheduled.incrementAndGet()
      }
    }
  }

  private fun handleKeyEvents() {
    val isShiftDown = hasMod(SHIFT_MASK)

    // Horizontal Panning (Left/Right) - Handles A/D or Left/Right arrows.
    val isPanningLeft = isKeyDown('a') || isKeyDown(VK_LEFT)
    val isPanningRight = isKeyDown('d') || isKeyDown(VK_RIGHT)
    if (isPanningLeft || isPanningRight) {
      // Shift doubles the step, from 30 to 60 px per tick.
      val panPx = if (isShiftDown) PAN_FAST_PX else PAN_SLOW_PX
      controller.panHorizontal(if (isPanningLeft) -panPx else panPx)
    }

    // Vertical Panning (Up/Down) - Handles Q/E or Up/Down arrows.
    val isPanningUp = isKeyDown('q') || isKeyDown(VK_UP)
    val isPanningDown = isKeyDown('e') || isKeyDown(VK_DOWN)
    if (isPanningUp || isPanningDown) {
      val panPx = if (isShiftDown) PAN_FAST_PX else PAN_SLOW_PX
      val delta = if (isPanningUp) -panPx else panPx
      controller.panVertically(delta)
    }

    // Zooming - Handles W/S, =/- or numpad +/-. Zooms toward the mouse cursor.
    val isZoomingIn = isKeyDown('w') || isKeyDown('=') || isKeyDown(VK_ADD)
    // When both directions are held on one axis, left, up and zoom-in win.
    val isZoomingOut = isKeyDown('s') || isKeyDown('-') || isKeyDown(VK_SUBTRACT)
    if (isZoomingIn || isZoomingOut) {
      val direction = if (isZoomingIn) 1 else -1
      controller.zoomToMouse(direction, isShiftDown)
    }
  }

  private fun handleSingleKeyPressEvents(keyCode: Int): Boolean {
    when (keyCode) {
      // Navigate Prev Flow - Handles Square Bracket Left.
      KeyEvent.VK_OPEN_BRACKET -> {
        flowHandler.navigatePrevFlow()
        return true
      }
      // Navigate Next Flow - Handles Square Bracket Right.
      KeyEvent.VK_CLOSE_BRACKET -> {
        flowHandler.navigateNextFlow()
        return true
      }
      // Reset selection/highlight - Handles Escape.
      VK_ESCAPE -> {
        handleEscape()
        return true
      }
      // Toggle Area Highlight - Handles M.
      VK_M -> {
        // While an area selection exists, M is consumed but does nothing.
        if (highlightHandler.hasAreaSelection) return true
        val range = getSelectionRange()
        // With no selection, M is not consumed and falls through to the repeat path.
        if (range != TimeSpan.ZERO) {
          if (highlightHandler.highlight == range) {
            highlightHandler.setHighlight(TimeSpan.ZERO)
          } else {
            highlightHandler.setHighlight(range)
          }
          return true
        }
      }
      // Handle Enter or Shift+Enter for sequential search navigation.
      KeyEvent.VK_ENTER -> {
        if (state.searchState.searchResults.isNotEmpty()) {
          state.searchState.navigate(!hasMod(SHIFT_MASK)) // false for previous, true for next
          return true
        }
      }
      // Focus Search - Handles Cmd+F (Mac) / Ctrl+F (Other OS); otherwise Auto-zoom / Fit Selection - Handles F.
      VK_F -> {
        // Either Meta or Ctrl triggers search, whatever the platform.
        if (hasMod(META_MASK) || hasMod(CTRL_MASK)) {
          focusSearch()
        } else {
          centerOrFit()
        }
        return true
      }
      // Focus Search - Handles / without Shift; Show Keyboard Shortcuts - Handles / with Shift.
      VK_SLASH -> {
        if (!hasMod(SHIFT_MASK)) {
          focusSearch()
        } else {
          ViewKeyboardShortcutsDialog(state.qe.project).show()
        }
        return true
      }
    }
    return false
  }

  private fun getSelectionRange(): TimeSpan {
    return state.selections?.timeRange ?: TimeSpan.ZERO
  }

  private fun isModifierKey(keyCode: Int): Boolean =
    keyCode == VK_SHIFT || keyCode == VK_CONTROL || keyCode == VK_ALT || keyCode == VK_META

  private fun getModifiers(e: KeyEvent): Int {
    var mods = 0
    if (e.isShiftDown) mods = mods or SHIFT_MASK
    if (e.isControlDown) mods = mods or CTRL_MASK
    if (e.isAltDown) mods = mods or ALT_MASK
    if (e.isMetaDown) mods = mods or META_MASK
    return mods
  }

  private fun getModifierMask(keyCode: Int): Int =
    when (keyCode) {
      VK_SHIFT -> SHIFT_MASK
      VK_CONTROL -> CTRL_MASK
      VK_ALT -> ALT_MASK
      VK_META -> META_MASK
      else -> 0
    }

  // Schedules future events for continuous scrolling/zooming while keys are held.
  private fun schedule() {
    // Repeats only while a panel has focus. Clearing down keeps a key from staying stuck after
    // focus moves elsewhere.
    if (panels.none { it.hasFocus() }) {
      down.clear()
      return
    }

    // Dispatch the logic immediately so the first press is always instant
    handleKeyEvents()

    // Each tick increments the counter, so only the newest chain of tasks can continue.
    val id = scheduled.incrementAndGet() // `id` captures the current input state
    timer.schedule(
      object : TimerTask() {
        override fun run() {
          getApplication().invokeLater {
            // If the 'scheduled' counter hasn't changed, the keys are still held down
            if (scheduled.get() == id) {
              schedule()
            }
          }
        }
      },
      KB_DELAY.inWholeMilliseconds,
    )
  }

  private fun isKeyDown(keyChar: Char): Boolean {
    // Letter key codes match the upper-case char, so 'w' and 'W' both map to VK_W.
    return down.contains(keyChar.uppercaseChar().code)
  }

  private fun isKeyDown(keyChar: Int): Boolean {
    return down.contains(keyChar)
  }

  /**
   * True only if every bit in mask is set.
   */
  private fun hasMod(mask: Int) = (this.modifiers and mask) == mask

  override fun focusGained(e: FocusEvent) {}

  override fun focusLost(e: FocusEvent) {
    // Reset state to avoid stuck keys when focus is lost.
    down.clear()
    modifiers = 0
  }

  companion object {
    private const val PAN_SLOW_PX = 30.0
    private const val PAN_FAST_PX = PAN_SLOW_PX * 2
    /**
     * A 20 ms delay gives about 50 pan/zoom steps per second while a key is held.
     */
    private val KB_DELAY = 20.toDuration(DurationUnit.MILLISECONDS)
  }
}
