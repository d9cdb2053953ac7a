// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.BaseState: a state made of stored properties.
package com.intellij.openapi.components

import kotlin.reflect.KProperty

/** A state whose properties are declared `by string()`, `by property(0)` or `by list()`, so the component store can save them. */
abstract class BaseState {
  /** Called after a property of this state is set; the component store saves the state then. */
  internal var onChange: (() -> Unit)? = null

  protected fun string(defaultValue: String? = null): StoredProperty<String?> = StoredProperty(defaultValue) { it }

  protected fun property(defaultValue: Int): StoredProperty<Int> = StoredProperty(defaultValue) { it.toInt() }

  /** A list of states (saved as elements named by their [com.intellij.util.xmlb.annotations.Tag]). */
  protected fun <T : Any> list(): StoredProperty<List<T>> = StoredProperty(emptyList(), null)

  /** A property's value; [parse] reads a saved scalar value, and is null for lists. */
  class StoredProperty<T> internal constructor(internal var value: T, internal val parse: ((String) -> T)?) {
    operator fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    operator fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      this.value = value
      thisRef.onChange?.invoke()
    }
  }
}
