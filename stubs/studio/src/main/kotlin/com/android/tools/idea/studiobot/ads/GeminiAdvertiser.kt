// Stand-in for the IDE's GeminiAdvertiser (an advertising and sign-in service, not rebuilt): it tells the user what the
// feature needs, in a plain dialog, and signs no one in.
package com.android.tools.idea.studiobot.ads

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

object GeminiAdvertiser {
  data class DialogInfo(val description: String)

  fun advertiseAndSignIn(project: Project?, feature: GeminiFeature, dialogInfo: DialogInfo) {
    Messages.showWarningDialog(project, dialogInfo.description, "Gemini: ${feature.displayName}")
  }
}
