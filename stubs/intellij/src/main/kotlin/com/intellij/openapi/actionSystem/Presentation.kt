// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.Presentation.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

/** How an action shows for one event: its text, whether it is enabled and visible. */
class Presentation @JvmOverloads constructor(@set:JvmName("setTextValue") var text: String? = null) {
  var description: String? = null

  var icon: Icon?
    get() = iconValue
    @JvmName("setIconValue") set(value) { iconValue = value }
  private var iconValue: Icon? = null

  /** The icon shown while the action is selected (a tab, a toggle). */
  var selectedIcon: Icon? = null

  var isEnabled: Boolean = true

  /** For a group: whether it shows as a popup menu of its children. */
  @set:JvmName("setPopupGroupValue")
  var isPopupGroup: Boolean = false

  var isVisible: Boolean
    get() = visible
    @JvmName("setVisibleValue") set(value) { visible = value }
  private var visible = true

  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    @JvmName("setEnabledAndVisibleValue") set(value) = setEnabledAndVisible(value)

  // Java-style setters as well, as Kotlin callers of the platform use both forms.
  fun setIcon(icon: Icon?) { iconValue = icon }

  fun setText(text: String?) { this.text = text }

  fun setPopupGroup(popup: Boolean) { isPopupGroup = popup }

  fun setVisible(visible: Boolean) { this.visible = visible }

  fun setEnabledAndVisible(enabled: Boolean) {
    isEnabled = enabled
    visible = enabled
  }

  private val clientProperties = HashMap<com.intellij.openapi.util.Key<*>, Any?>()

  /** Keeps a value for the component that shows the action (e.g. its rich tooltip). */
  fun <T> putClientProperty(key: com.intellij.openapi.util.Key<T>, value: T?) {
    clientProperties[key] = value
  }

  fun clone(): Presentation = Presentation(text).also {
    it.description = description
    it.iconValue = iconValue
    it.isEnabled = isEnabled
    it.visible = visible
  }
}
