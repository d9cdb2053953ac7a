package com.android.altlang.dap.runkit.model

import com.intellij.openapi.Disposable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The launch template a run configuration's debugger settings edit: the request arguments as an ordered map,
 * shared by the editors (cards, Launch JSON, command phases). Each change is told to the listeners with its source,
 * so that an editor can skip the changes it made itself.
 */
class DapLaunchTemplateModel {
  /** The template a new configuration starts with. */
  var defaultTemplateSupplier: () -> Map<String, Any?> = { emptyMap() }

  private var current: LinkedHashMap<String, Any?> = LinkedHashMap()
  private val listeners = CopyOnWriteArrayList<(Any) -> Unit>()

  /** The template as edited; entries without a value are left out. */
  @Suppress("UNCHECKED_CAST")
  fun template(): Map<String, Any> = current.filterValues { it != null } as Map<String, Any>

  /** Whether the template equals the defaults. */
  val isDefault: Boolean
    get() = template() == defaultTemplateSupplier().filterValues { it != null }

  /** Replaces the template with [template], loaded by the editor [parent]. */
  fun load(template: Map<String, Any?>, parent: Disposable? = null) = replace(template, parent ?: this)

  /** Replaces the template with the defaults. */
  fun loadDefault(parent: Disposable? = null) = load(defaultTemplateSupplier(), parent)

  /** Replaces the whole template, as edited by [source]. */
  fun replace(template: Map<String, Any?>, source: Any?) {
    current = LinkedHashMap(template)
    fire(source)
  }

  /** Sets [key] to [value], or removes it when [value] is null. */
  fun setEntry(key: String, value: Any?, source: Any? = null) {
    if (current[key] == value && (value != null || key !in current)) return
    if (value == null) current.remove(key) else current[key] = value
    fire(source)
  }

  fun addListener(listener: (Any) -> Unit) {
    listeners += listener
  }

  fun removeListener(listener: (Any) -> Unit) {
    listeners -= listener
  }

  private fun fire(source: Any?) = listeners.forEach { it(source ?: this) }
}
