// Stand-in for the IntelliJ Platform's com.intellij.ui.tabs.UiDecorator: the decoration (insets, fonts) of tabs.
package com.intellij.ui.tabs

interface UiDecorator {
  fun getDecoration(): UiDecoration

  /** The decoration; the defaults keep the tabs' own look. */
  class UiDecoration
}
