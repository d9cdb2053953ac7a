// Stand-in for the IntelliJ Platform's bindText of com.intellij.ui.dsl.builder for TextFieldWithBrowseButton.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.TextFieldWithBrowseButton
import kotlin.reflect.KMutableProperty0

fun Cell<TextFieldWithBrowseButton>.bindText(prop: KMutableProperty0<String>): Cell<TextFieldWithBrowseButton> =
  bindText(prop::get, prop::set)

fun Cell<TextFieldWithBrowseButton>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<TextFieldWithBrowseButton> =
  bind({ component.text = getter() }, { setter(component.text) })
