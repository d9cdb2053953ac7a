// Stand-in for the IDE's com.android.tools.idea.gemini.GeminiPluginApi: what the IDE's own features (sync, build,
// logcat, ...) call to reach the AI plug-in; the plug-in registers its implementation on the extension point.
package com.android.tools.idea.gemini

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.Flow

interface GeminiPluginApi {
  /** Where in the IDE a request comes from. */
  enum class RequestSource { OTHER, SYNC, BUILD, EDITOR, PLAY_VITALS, CRASHLYTICS, LOGCAT }

  val isAvailable: Boolean

  /** The longest query the model takes, in characters. */
  val MAX_QUERY_CHARS: Int

  fun isContextAllowed(project: Project): Boolean

  fun isFileExcluded(project: Project, file: VirtualFile): Boolean

  fun sendChatQuery(project: Project, prompt: LlmPrompt, displayText: String?, requestSource: RequestSource)

  fun stageChatQuery(project: Project, prompt: String, requestSource: RequestSource)

  fun generate(project: Project, prompt: LlmPrompt): Flow<String>

  companion object {
    val EP_NAME: ExtensionPointName<GeminiPluginApi> = ExtensionPointName.create("com.android.tools.idea.gemini.geminiPluginApi")

    fun getInstance(): GeminiPluginApi = EP_NAME.extensionList.first()
  }
}
