package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.util.registerUiInspectorInfoProvider
import com.intellij.openapi.Disposable
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.BorderLayout
import java.awt.Component
import java.awt.LayoutManager
import javax.swing.JComponent

/**
 * Displays a single message chunk, with an actions panel below it that is shown only when there are actions.
 */
sealed class ChunkPanel<T : MessageChunk>(
  /** Use this disposable as a parent for anything created within this panel instance. */
  protected val disposable: Disposable
) : BorderLayoutPanel() {

  private var _chunk: T? = null
  /**
   * Throws until display() has been called at least once, so subclasses must only read it from
   * displayChunk() or later.
   */
  protected val chunk: T get() = checkNotNull(_chunk) { "The chunk was expected to be non-null, but it was null" }

  /**
   * The component that displays the chunk. It is positioned in the center of this panel.
   *
   * This is null until the first call to [setContent] assigns it a value.
   */
  private var chunkComponent: JComponent? = null
    set(value) {
      val oldComponent = chunkComponent
      field = value
      if (value != null) {
        // Calls super.add because this class's own add overloads always throw. The previous
        // component is removed first so that only the new value stays a child.
        if (oldComponent != null) super.remove(oldComponent)
        super.add(value, BorderLayout.CENTER)
      }
      else if (oldComponent != null) {
        super.remove(oldComponent)
      }
    }

  /**
   * The lambda reads _chunk when it runs, so the inspector shows whatever chunk is displayed at
   * that moment.
   */
  init {
    registerUiInspectorInfoProvider(this) {
      mapOf("chunk" to _chunk)
    }
  }

  protected val actionsPanel = ActionsPanel(this, disposable).also {
    // Uses super.add for the same reason as the content component. The panel starts hidden until
    // setActions receives a non-empty list.
    super.add(it, BorderLayout.SOUTH)
    it.isVisible = false
  }

  @RequiresEdt  // Modifies a Swing component
  fun display(chunk: T) {
    // Assigned before displayChunk() so that implementations can read chunk.
    _chunk = chunk
    displayChunk()
  }

  protected abstract fun displayChunk()

  val hasActions: Boolean
    get() {
      // Both checks are needed: the panel may be visible but empty, or hidden while still holding
      // components.
      return actionsPanel.isVisible && actionsPanel.components.isNotEmpty()
    }

  //region BorderLayoutPanel Override
  @Deprecated(
    "Cannot add components directly, use setContent()",
    ReplaceWith("setContent(comp)"),
    level = DeprecationLevel.ERROR
  )
  /**
   * These overloads keep content out of the SOUTH slot used by the actions panel. The ERROR
   * deprecation only stops Kotlin callers, and any other caller gets the exception.
   */
  override fun add(comp: Component?): Component {
    throw UnsupportedOperationException("Unsupported")
  }

  @Deprecated(
    "Cannot add components directly, use setContent()",
    ReplaceWith("setContent(comp)"),
    level = DeprecationLevel.ERROR
  )
  override fun add(name: String?, comp: Component?): Component {
    throw UnsupportedOperationException("Unsupported")
  }

  @Deprecated(
    "Cannot add components directly, use setContent()",
    ReplaceWith("setContent(comp)"),
    level = DeprecationLevel.ERROR
  )
  override fun add(comp: Component?, index: Int): Component {
    throw UnsupportedOperationException("Unsupported")
  }

  @Deprecated(
    "Cannot add components directly, use setContent()",
    ReplaceWith("setContent(comp)"),
    level = DeprecationLevel.ERROR
  )
  override fun add(comp: Component, constraints: Any?) {
    throw UnsupportedOperationException("Unsupported")
  }

  @Deprecated(
    "Cannot add components directly, use setContent()",
    ReplaceWith("setContent(comp)"),
    level = DeprecationLevel.ERROR
  )
  override fun add(comp: Component?, constraints: Any?, index: Int) {
    throw UnsupportedOperationException("Unsupported")
  }

  @Deprecated(
    "Cannot change the LayoutManager, pass a JPanel with the desired LayoutManager to setContent() instead",
    ReplaceWith("setContent(JPanel(mgr).apply { ... })"),
    level = DeprecationLevel.ERROR
  )
  override fun setLayout(mgr: LayoutManager?) {
    // BorderLayout must still be accepted because JPanel's constructor installs its layout through
    // this method.
    if (mgr !is BorderLayout) {
      throw UnsupportedOperationException("Unsupported")
    }
    super.setLayout(mgr)
  }

  /**
   * Positions the given [comp] in the center area of this panel.  Hides the currently contained
   * component if there is one.
   * @see add
   */
  fun setContent(comp: JComponent) {
    chunkComponent = comp
  }
  //endregion

  protected fun setActions(actions: List<ChunkAction>) {
    if (actions.isNotEmpty()) {
      actionsPanel.display(actions)
      actionsPanel.isVisible = true
    }
    else {
      // Clearing the components as well as hiding keeps hasActions false for an empty list.
      actionsPanel.removeAll()
      actionsPanel.isVisible = false
    }
  }
}
