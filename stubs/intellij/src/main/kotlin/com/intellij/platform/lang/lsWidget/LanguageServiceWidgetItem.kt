// Stand-in for the IntelliJ Platform's com.intellij.platform.lang.lsWidget.LanguageServiceWidgetItem: one entry of the
// status bar's language-services widget.
package com.intellij.platform.lang.lsWidget

abstract class LanguageServiceWidgetItem {
  abstract val widgetActionText: String
}
