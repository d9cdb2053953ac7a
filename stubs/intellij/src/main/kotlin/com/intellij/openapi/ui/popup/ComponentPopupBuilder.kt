// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.ComponentPopupBuilder: the settings of a popup to make.
package com.intellij.openapi.ui.popup

interface ComponentPopupBuilder {
  fun setTitle(title: String?): ComponentPopupBuilder

  fun setAdText(text: String?): ComponentPopupBuilder

  fun setModalContext(modal: Boolean): ComponentPopupBuilder

  fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder

  fun setResizable(resizable: Boolean): ComponentPopupBuilder

  fun setMovable(movable: Boolean): ComponentPopupBuilder

  fun createPopup(): JBPopup
}
