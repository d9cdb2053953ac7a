package com.android.studio.ml.deploy.liveedit

import com.android.tools.idea.run.deployment.liveedit.VibeTransformer
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.fold

/** Rewrites a file for Live Edit with the project's chat model: the model is given the file and the change asked for. */
class GeminiVibeTransformer : VibeTransformer {
  override suspend fun transform(project: Project, fileName: String, source: String, prompt: String): String {
    val request = buildPrompt(project) {
      systemMessage {
        text("You change the source file of an Android app that runs on a device. Answer with the whole changed file in one code block.", emptyList())
      }
      userMessage { text("File $fileName:\n```\n$source\n```\nChange: $prompt", emptyList()) }
    }
    val answer = StudioBot.getInstance().model(project).generateContent(request).fold(StringBuilder()) { acc, content -> acc.append(content) }.toString()
    // The file is the answer's code block (without its fence lines); an answer without one is taken whole.
    return Regex("```[^\\n]*\\n(.*?)\\n?```", RegexOption.DOT_MATCHES_ALL).find(answer)?.groupValues?.get(1)?.let { if (it.endsWith("\n")) it else "$it\n" } ?: answer
  }
}
