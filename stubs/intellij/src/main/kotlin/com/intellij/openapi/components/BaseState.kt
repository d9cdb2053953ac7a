// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.BaseState: a state made of stored properties.
package com.intellij.openapi.components

import kotlin.reflect.KProperty

/** A state whose properties are declared `by string()`, `by property(0)` or `by list()`, so the component store can save them. */
abstract class BaseState {
  /** Called after a property of this state is set; the component store saves the state then. */
  internal var onChange: (() -> Unit)? = null

  protected fun string(defaultValue: String? = null): StoredProperty<String?> = StoredProperty(defaultValue) { it }

  protected fun property(defaultValue: Int): StoredProperty<Int> = StoredProperty(defaultValue) { it.toInt() }

  protected fun property(defaultValue: Boolean): StoredProperty<Boolean> = StoredProperty(defaultValue) { it.toBoolean() }

  protected fun property(defaultValue: Long): StoredProperty<Long> = StoredProperty(defaultValue) { it.toLong() }

  /** A nested state, null until set (the store saves it as a child element). */
  protected fun <T : BaseState?> property(): StoredProperty<T?> = StoredProperty(null) { null }

  /** A nested state, [defaultValue] until one is set. */
  protected fun <T : BaseState> property(defaultValue: T): StoredProperty<T> = StoredProperty(defaultValue, null)

  /** An enum value, null until set. */
  protected inline fun <reified T : Enum<T>> enum(defaultValue: T? = null): StoredProperty<T?> = enumProperty(defaultValue, T::class.java)

  @PublishedApi
  internal fun <T : Enum<T>> enumProperty(defaultValue: T?, type: Class<T>): StoredProperty<T?> =
    StoredProperty(defaultValue) { name -> type.enumConstants.firstOrNull { it.name == name } }

  /** A list of states (saved as elements named by their [com.intellij.util.xmlb.annotations.Tag]). */
  protected fun <T : Any> list(): StoredProperty<List<T>> = StoredProperty(emptyList(), null)

  /** A value of any type, [defaultValue] until set ([isDefault] tells a default value; kept for the session). */
  protected fun <T> property(defaultValue: T, isDefault: (T) -> Boolean): StoredProperty<T> = StoredProperty(defaultValue, null)

  /** A map, empty until set (kept for the session). */
  protected fun <K : Any, V : Any> linkedMap(): StoredProperty<MutableMap<K, V>> = StoredProperty(LinkedHashMap(), null)

  /** How many times a property was set. */
  var modificationCount: Long = 0
    internal set

  /** Counts a change made in place (to a map or list property's contents). */
  fun incrementModificationCount() {
    modificationCount++
  }

  fun resetModificationCount() {
    modificationCount = 0
  }

  /** A property's value; [parse] reads a saved scalar value, and is null for lists. */
  class StoredProperty<T> internal constructor(internal var value: T, internal val parse: ((String) -> T)?) {
    operator fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    operator fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      this.value = value
      thisRef.modificationCount++
      thisRef.onChange?.invoke()
    }
  }
}
