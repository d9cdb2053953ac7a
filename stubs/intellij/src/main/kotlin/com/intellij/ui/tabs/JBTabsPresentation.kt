// Stand-in for the IntelliJ Platform's com.intellij.ui.tabs.JBTabsPresentation: how a JBTabs looks.
package com.intellij.ui.tabs

interface JBTabsPresentation {
  fun setUiDecorator(decorator: UiDecorator?): JBTabsPresentation
}
