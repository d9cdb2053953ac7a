package com.android.altlang.dap.lldbcards

import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel
import javax.swing.DefaultListModel

/**
 * The symbol search directory rows of [LldbSymbolDirectories] as a list model,
 * kept in sync with the template's phase lines.
 *
 * While following, the list refreshes whenever an edit from another source
 * lands in the template. Its own writes are excluded by identity
 * ([writeDirectories]'s source).
 */
internal class SymbolDirectoryList(private val model: DapLaunchTemplateModel) {
  val listModel: DefaultListModel<String> = DefaultListModel()

  // Edits whose source is this list are already shown.
  private val listener: (Any) -> Unit = { source -> if (source !== this) refresh() }
  private var following = false

  init {
    // Filled at construction so the list shows the current lines before follow is called.
    refresh()
  }

  fun follow() {
    // Repeated calls register the listener only once.
    if (following) return
    following = true
    model.addListener(listener)
    refresh()
  }

  fun unfollow() {
    if (!following) return
    following = false
    model.removeListener(listener)
  }

  private fun refresh() = replaceShown(LldbSymbolDirectories.parseDirectories(currentLines(model)))

  fun add(paths: List<String>) {
    if (paths.isNotEmpty()) edit(shown() + paths)
  }

  fun remove(indices: IntArray) {
    // Duplicate indices collapse, and an empty selection writes nothing.
    val removed = indices.toSet()
    if (removed.isNotEmpty()) edit(shown().filterIndexed { index, _ -> index !in removed })
  }

  /** Moves the row by [delta]; returns the row's new index, or null if it cannot move. */
  fun move(index: Int, delta: Int): Int? {
    val target = index + delta
    val current = shown()
    // An index of -1 from an empty selection also returns null here.
    if (index !in current.indices || target !in current.indices) return null
    // For example, [a, b, c] with move(0, 1) removes a, leaving [b, c], then inserts it at 1,
    // giving [b, a, c].
    edit(current.toMutableList().apply { add(target, removeAt(index)) })
    return target
  }

  private fun edit(directories: List<String>) {
    // Shown first; the write below carries this list as its source, so the listener skips the
    // redundant refresh.
    replaceShown(directories)
    writeDirectories(model, directories, source = this)
  }

  private fun shown(): List<String> = List(listModel.size()) { listModel[it] }

  private fun replaceShown(directories: List<String>) {
    if (shown() == directories) return // Keeps the selection through no-op refreshes.
    listModel.clear() // Clearing resets the selection even when re-adding the same contents.
    listModel.addAll(directories)
  }
}
