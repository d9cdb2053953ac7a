/*
 * Turns keyboard input on the trace panels into viewport, selection, highlight, search and flow
 * actions. One-shot keys are handled on press by handleSingleKeyPressEvents. Other held keys start
 * a repeating loop in schedule, which re-reads the set of held keys about every 20 ms and pans or
 * zooms through the controller. The loop runs until every non-modifier key is released or no panel
 * has focus. Selection and highlight changes arrive as listener callbacks and are kept in
 * contextStack in the order they became active, so Escape undoes the most recent one first.
 * Modifier keys only update the modifiers bitmask and never start the loop.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.info.ViewKeyboardShortcutsDialog
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlowHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TracePanel
import com.intellij.util.application
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.util.ArrayDeque
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.milliseconds

class TraceKeyListener(
    private val controller: TraceViewportController,
    private val state: PerfettoTraceState,
    private val flowHandler: FlowHandler,
    private val panels: List<TracePanel>,
    private val highlightHandler: HighlightHandler,
    private val focusSearch: () -> Unit
) : KeyAdapter(), FocusListener, PerfettoTraceState.Listener, HighlightHandler.Listener {

  /**
   * Active contexts with the most recent last; each value appears at most once because both
   * callbacks remove before re-adding.
   */
  private val contextStack = ArrayDeque<ContextualState>()
  /**
   * Last highlight seen, so onHighlightChanged can ignore a notification that repeats the same
   * span and leave the stack order unchanged.
   */
  private var lastHighlight = highlightHandler.highlight
  private val down = mutableSetOf<Int>()

  init {
    state.addListener(this)
    highlightHandler.addListener(this)

    // Initialize stack with current state (if any)
    if (state.selections != null || !state.selectedThreads.isEmpty) {
      contextStack.addLast(ContextualState.SELECTION)
    }
    if (highlightHandler.highlight != TimeSpan.ZERO) {
      contextStack.addLast(ContextualState.HIGHLIGHT)
    }
  }

  override fun onSelectionChanged(selection: Selection.Selections?) {
    // Removing first and then appending moves SELECTION to the top: with [SELECTION, HIGHLIGHT], a
    // new selection gives [HIGHLIGHT, SELECTION], so the next Escape clears the selection before
    // the highlight.
    contextStack.remove(ContextualState.SELECTION)
    val hasSelection = selection != null || !state.selectedThreads.isEmpty
    if (hasSelection) contextStack.addLast(ContextualState.SELECTION)
  }

  override fun onHighlightChanged() {
    val h = highlightHandler.highlight
    if (h == lastHighlight) return
    lastHighlight = h
    contextStack.remove(ContextualState.HIGHLIGHT)
    if (h != TimeSpan.ZERO) contextStack.addLast(ContextualState.HIGHLIGHT)
  }

  private fun handleEscape(): Boolean {
    // Pops stale entries whose context was already cleared elsewhere and stops at the first entry
    // that actually clears something.
    while (contextStack.isNotEmpty()) {
      when (contextStack.removeLast()) {
        ContextualState.HIGHLIGHT -> {
          if (highlightHandler.highlight != TimeSpan.ZERO) {
            highlightHandler.setHighlight(TimeSpan.ZERO)
            return true
          }
        }
        ContextualState.SELECTION -> {
          if (state.resetSelections()) return true
        }
      }
    }
    // Fallback when no stack entry was still active: the selection is tried before the highlight.
    if (state.resetSelections()) return true
    if (highlightHandler.highlight != TimeSpan.ZERO) {
      highlightHandler.setHighlight(TimeSpan.ZERO)
      return true
    }
    return false
  }

  // Continuous Input State
  private var modifiers = 0
  /**
   * Generation counter for the repeat loop; a pending tick runs only if its id still equals this
   * value, so any increment cancels it.
   */
  private val scheduled = AtomicInteger()
  /**
   * Daemon thread, so it does not keep the JVM alive; each tick is handed back to the UI thread
   * with invokeLater.
   */
  private val timer = Timer("TraceKeyListenerTimer", true)

  override fun keyPressed(e: KeyEvent) {
    val keyCode = e.keyCode
    if (isModifierKey(keyCode)) {
      modifiers = getModifiers(e)
      return
    }
    // Auto-repeat delivers more presses for a held key; add returns false for those, so only the
    // first press acts and the loop does the repeating.
    if (!down.add(keyCode)) return
    modifiers = getModifiers(e)

    // Keys handled there fire once per press and never start the loop.
    if (!handleSingleKeyPressEvents(keyCode)) {
      schedule()
    }
  }

  private fun centerOrFit() {
    // An area highlight takes priority over the selection's time range; with neither, the range is
    // TimeSpan.ZERO.
    val areaRange = if (highlightHandler.hasAreaSelection) highlightHandler.highlight else selectionRange
    val newRange =
      TraceZoomUtils.calculateFocusedRange(
        areaRange,
        highlightRange = highlightHandler.highlight,
        visibleRange = state.visibleTime,
        traceRange = state.traceTime,
        minDurNs = HorizontalScrollModel.MAX_ZOOM_SPAN.inWholeNanoseconds,
      )
    state.setVisibleTime(newRange)
  }

  override fun keyReleased(e: KeyEvent) {
    val keyCode = e.keyCode
    val isModifier = isModifierKey(keyCode)
    if (isModifier) {
      // The bit for the released key is masked out, so it reads as up whatever the event flags
      // report.
      modifiers = getModifiers(e) and getModifierMask(keyCode).inv() // Clear the specific modifier
    } else {
      down.remove(keyCode)
      // Releasing one of two held keys keeps the loop going, since each tick re-reads down; only
      // when none remain is the counter bumped to drop the pending tick.
      if (down.isEmpty()) {
        handleKeyEvents()
        scheduled.incrementAndGet()
      }
    }
  }

  private fun handleKeyEvents() {
    val isShiftDown = hasMod(InputEvent.SHIFT_DOWN_MASK)

    // Horizontal Panning
    val isPanningLeft = isKeyDown('a') || isKeyDown(KeyEvent.VK_LEFT)
    val isPanningRight = isKeyDown('d') || isKeyDown(KeyEvent.VK_RIGHT)
    if (isPanningLeft || isPanningRight) {
      // Left wins when both directions are held. With the 20 ms delay, Shift gives 60 px per tick,
      // at most about 3000 px/s, against 30 px, about 1500 px/s.
      val panPx = if (isShiftDown) PAN_FAST_PX else PAN_SLOW_PX
      controller.panHorizontal(if (isPanningLeft) -panPx else panPx)
    }

    // Vertical Panning
    val isPanningUp = isKeyDown('q') || isKeyDown(KeyEvent.VK_UP)
    val isPanningDown = isKeyDown('e') || isKeyDown(KeyEvent.VK_DOWN)
    if (isPanningUp || isPanningDown) {
      val panPx = if (isShiftDown) PAN_FAST_PX else PAN_SLOW_PX
      val delta = if (isPanningUp) -panPx else panPx
      controller.panVertically(delta)
    }

    // In wins when both are held, and the Shift state is passed to the controller with the
    // direction.
    val isZoomingIn = isKeyDown('w') || isKeyDown('=') || isKeyDown(KeyEvent.VK_ADD)
    val isZoomingOut = isKeyDown('s') || isKeyDown('-') || isKeyDown(KeyEvent.VK_SUBTRACT)
    if (isZoomingIn || isZoomingOut) {
      val direction = if (isZoomingIn) 1 else -1
      controller.zoomToMouse(direction, isShiftDown)
    }
  }

  private fun handleSingleKeyPressEvents(keyCode: Int): Boolean {
    when {
      keyCode == KeyEvent.VK_OPEN_BRACKET -> {
        flowHandler.navigatePrevFlow()
        return true
      }

      keyCode == KeyEvent.VK_CLOSE_BRACKET -> {
        flowHandler.navigateNextFlow()
        return true
      }

      keyCode == KeyEvent.VK_ESCAPE -> {
        handleEscape()
        return true
      }

      keyCode == KeyEvent.VK_M -> {
        // An area highlight is left untouched, but the key is still consumed.
        if (highlightHandler.hasAreaSelection) return true
        val selection = selectionRange
        // With no selection this branch returns nothing, so the method falls through to false and
        // the key goes on to schedule.
        if (selection != TimeSpan.ZERO) {
          // Acts as a toggle: pressing M twice over the same selection first highlights it and
          // then clears the highlight.
          if (highlightHandler.highlight == selection) {
            highlightHandler.setHighlight(TimeSpan.ZERO)
          } else {
            highlightHandler.setHighlight(selection)
          }
          return true
        }
      }

      // Enter is consumed only while there are search results; Shift+Enter moves backward.
      keyCode == KeyEvent.VK_ENTER && state.searchState.searchResults.isNotEmpty() -> {
        val forward = !hasMod(InputEvent.SHIFT_DOWN_MASK)
        state.searchState.navigate(forward)
        return true
      }

      (keyCode == KeyEvent.VK_F && (hasMod(InputEvent.CTRL_DOWN_MASK) || hasMod(InputEvent.META_DOWN_MASK))) ||
        (keyCode == KeyEvent.VK_SLASH && !hasMod(InputEvent.SHIFT_DOWN_MASK)) -> {
        focusSearch()
        return true
      }

      (keyCode == KeyEvent.VK_SLASH && hasMod(InputEvent.SHIFT_DOWN_MASK)) -> {
        ViewKeyboardShortcutsDialog(state.qe.project).show()
        return true
      }

      // Reached only without Ctrl or Meta, since those combinations are matched by the search
      // branch above.
      keyCode == KeyEvent.VK_F -> {
        centerOrFit()
        return true
      }
    }

    return false
  }

  private val selectionRange
    get() = state.selections?.timeRange ?: TimeSpan.ZERO

  private fun isModifierKey(keyCode: Int): Boolean =
    keyCode == KeyEvent.VK_SHIFT ||
      keyCode == KeyEvent.VK_CONTROL ||
      keyCode == KeyEvent.VK_ALT ||
      keyCode == KeyEvent.VK_META

  private fun getModifiers(e: KeyEvent): Int {
    var mods = 0
    if (e.isShiftDown) mods = mods or InputEvent.SHIFT_DOWN_MASK
    if (e.isControlDown) mods = mods or InputEvent.CTRL_DOWN_MASK
    if (e.isAltDown) mods = mods or InputEvent.ALT_DOWN_MASK
    if (e.isMetaDown) mods = mods or InputEvent.META_DOWN_MASK
    return mods
  }

  private fun getModifierMask(keyCode: Int): Int =
    when (keyCode) {
      KeyEvent.VK_SHIFT -> InputEvent.SHIFT_DOWN_MASK
      KeyEvent.VK_CONTROL -> InputEvent.CTRL_DOWN_MASK
      KeyEvent.VK_ALT -> InputEvent.ALT_DOWN_MASK
      KeyEvent.VK_META -> InputEvent.META_DOWN_MASK
      else -> 0
    }

  private fun schedule() {
    // If focus leaves while a key is held, the keys stay in down; clearing the set here stops the
    // loop.
    if (panels.none { it.hasFocus() }) {
      down.clear()
      return
    }
    handleKeyEvents()

    val id = scheduled.incrementAndGet()
    timer.schedule(
      object : TimerTask() {
        override fun run() {
          // A tick scheduled before a release or before a newer schedule call sees a different
          // counter and does nothing.
          application.invokeLater { if (scheduled.get() == id) schedule() }
        }
      },
      KB_DELAY.inWholeMilliseconds,
    )
  }

  /**
   * Letter key codes match the upper-case char, so 'w' and 'W' both map to VK_W.
   */
  private fun isKeyDown(keyChar: Char): Boolean = down.contains(keyChar.uppercaseChar().code)

  private fun isKeyDown(keyChar: Int): Boolean = down.contains(keyChar)

  /**
   * True only when every bit in mask is set.
   */
  private fun hasMod(mask: Int): Boolean = (modifiers and mask) == mask

  override fun focusGained(e: FocusEvent) {}

  override fun focusLost(e: FocusEvent) {
    // Releases that happen after focus leaves may not reach this listener, so the held keys and
    // modifiers are dropped here.
    down.clear()
    modifiers = 0
  }

  private enum class ContextualState {
    SELECTION,
    HIGHLIGHT,
  }

  companion object {
    private const val PAN_FAST_PX = 60.0
    private const val PAN_SLOW_PX = 30.0
    private val KB_DELAY = 20.milliseconds
  }
}
