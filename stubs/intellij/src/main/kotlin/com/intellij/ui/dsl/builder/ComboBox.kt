// Stand-in for the IntelliJ Platform's bindItem of com.intellij.ui.dsl.builder for combo boxes.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import kotlin.reflect.KMutableProperty0

fun <T, C : ComboBox<T>> Cell<C>.bindItem(prop: KMutableProperty0<T?>): Cell<C> = bindItem(prop::get, prop::set)

fun <T, C : ComboBox<T>> Cell<C>.bindItem(prop: MutableProperty<T?>): Cell<C> = bindItem(prop::get, prop::set)

/**
 * Unlike the IntelliJ Platform, where a changed selection also marks the panel as modified, this
 * stub only resets and applies the value.
 */
@Suppress("UNCHECKED_CAST")
fun <T, C : ComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> =
  bind({ component.selectedItem = getter() }, { setter(component.selectedItem as T?) })
