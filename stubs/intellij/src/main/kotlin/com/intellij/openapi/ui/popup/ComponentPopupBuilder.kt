// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.ComponentPopupBuilder: the settings of a popup to make.
package com.intellij.openapi.ui.popup

interface ComponentPopupBuilder {
  fun setTitle(title: String?): ComponentPopupBuilder

  fun setAdText(text: String?): ComponentPopupBuilder

  /** The hint under the content, aligned by [textAlignment] (a SwingConstants value). */
  fun setAdText(text: String?, textAlignment: Int): ComponentPopupBuilder = setAdText(text)

  fun setModalContext(modal: Boolean): ComponentPopupBuilder

  fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder

  fun setResizable(resizable: Boolean): ComponentPopupBuilder

  fun setMovable(movable: Boolean): ComponentPopupBuilder

  /** The stand-in's popup is a dialog that a click outside never closes. */
  fun setCancelOnClickOutside(cancel: Boolean): ComponentPopupBuilder = this

  fun createPopup(): JBPopup
}
