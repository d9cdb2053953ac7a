package com.google.tools.intellij.aiplugin.onboarding.compose

import com.intellij.ide.BrowserUtil

/** Opens the help links of an onboarding error (their URLs) in the browser. */
object HelpLinkUtil {
  fun openHelpLink(helpLink: String) = BrowserUtil.browse(helpLink)
}
