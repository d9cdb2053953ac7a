package com.google.aiplugin.agents.prompts

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

/** Builds a user message of a text with the images that URIs name. */
class UriContentPrompt {
  /** A prompt whose user message is [text] followed by the image of each of [uris] (a file: URI or a path); an image
   *  that cannot be read is left out. */
  fun buildPromptWithUri(project: Project, text: String, uris: List<String>): Prompt =
    PromptBuilderImpl(project).apply {
      userMessage {
        text(text, emptyList())
        for (uri in uris) {
          val path = runCatching { if (uri.contains(":/")) Path.of(URI(uri)) else Path.of(uri) }.getOrNull()
          val mimeType = when (path?.fileName?.toString()?.substringAfterLast('.')?.lowercase()) {
            "png" -> MimeType.PNG
            "jpg", "jpeg" -> MimeType.JPEG
            else -> null
          }
          if (path == null || mimeType == null || !Files.isRegularFile(path)) {
            Logger.getInstance(UriContentPrompt::class.java).warn("Cannot attach the image $uri")
            continue
          }
          blob(Files.readAllBytes(path), mimeType, emptyList())
        }
      }
    }.build()
}
