// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.impl.welcomeScreen.NewWelcomeScreen: tells whether an
// action is shown on the welcome screen (the host stand-in has none: its actions are in the project window's menu).
package com.intellij.openapi.wm.impl.welcomeScreen

import com.intellij.openapi.actionSystem.AnActionEvent

object NewWelcomeScreen {
  @JvmStatic fun isNewWelcomeScreen(e: AnActionEvent): Boolean = e.place == "WelcomeScreen"
}
