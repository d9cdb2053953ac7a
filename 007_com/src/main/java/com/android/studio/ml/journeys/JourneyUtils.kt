package com.android.studio.ml.journeys

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.concurrency.annotations.RequiresReadLock

@StabilityInferred(parameters = 1)
object JourneyUtils {
  const val ROOT_TAG_NAME = "journey"
  /**
   * Checks if the given [file] is a journey file.
   *
   * A journey file is determined by its extension ("xml") and, most importantly, the XML tag.
   * Specifically, the root element of the XML file must have the tag name
   * [ROOT_TAG_NAME].
   *
   * **Note:** The current implementation only checks the root tag's name. It does not check
   * for namespaces or specific attributes.
   *
   * @param file The [VirtualFile] to check.
   * @param project The [Project] context.
   * @return `true` if the file is a journey file, `false` otherwise.
   */
  @RequiresReadLock
  fun isJourneyFile(file: VirtualFile, project: Project): Boolean {
    // This cheap extension test runs first, so files that are not XML never reach the PSI lookup.
    if (file.extension != "xml") {
      return false
    }
    // If no PSI file is found, or it is not an XmlFile, the answer is false.
    return (PsiManager.getInstance(project).findFile(file) as? XmlFile)?.let {
      isJourneyFile(xmlFile = it)
    } ?: false
  }

  /**
   * Checks if the given [XmlFile] represents a journey file based on its XML content.
   *
   * @param xmlFile The [XmlFile] to check.
   * @return `true` if the file is a journey file, `false` otherwise.
   */
  @RequiresReadLock
  fun isJourneyFile(xmlFile: XmlFile): Boolean {
    return xmlFile.rootTag?.name == JourneyUtils.ROOT_TAG_NAME
  }

  /**
   * Checks if Gemini is available. If not, prompts the user either with a dialog to enable
   * Gemini or with the Gemini advertiser to sign in.
   *
   * @param project The active project.
   * @return `true` if Gemini is available, otherwise `false`.
   */
  fun checkIfUserIsLoggedIntoGeminiPlugin(project: Project): Boolean {
    if (StudioBot.getInstance().isAvailable()) {
      return true
    }

    // Both branches only start a prompt and then fall through to return false. The dialog is
    // posted with invokeLater, so the user's choice comes after this method has returned.
    if (!StudioBotFlags.getInstance().isAdvertiserEnabled) {
      ApplicationManager.getApplication().invokeLater {
        val options =
          arrayOf(Messages.getCancelButton(), "Enable Gemini")
        val icon = AllIcons.General.Warning

        val result = Messages.showIdeaMessageDialog(
          null,
          "To use Journeys with Gemini, you must enable Gemini in Android Studio by " +
            "following the prompts in the Gemini tool window.",
          "Enable Gemini",
          options,
          1,
          icon,
          null
        )

        // result is the index of the chosen option. Cancel or closing the dialog gives a value
        // other than 1, so nothing more happens.
        if (result == 1) {
          // The tool window may not be registered under this id, and then show is skipped.
          val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")
          toolWindow?.show()
        }
      }
    } else {
      val dialogInfo =
        GeminiAdvertiser.DialogInfo(SmlBundle.getMessage("sml.studiobot.advertiser.description.journeys"))
      GeminiAdvertiser.advertiseAndSignIn(
        project = project,
        feature = GeminiFeature.JOURNEYS,
        dialogInfo = dialogInfo,
      )
    }

    // Still false after prompting, because enabling Gemini or signing in does not finish before
    // this returns.
    return false
  }
}
