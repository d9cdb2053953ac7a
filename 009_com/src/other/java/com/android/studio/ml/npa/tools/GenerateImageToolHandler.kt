/*
 * Builds a text prompt from the image arguments, sends it to an image-capable model and writes
 * each returned PNG or JPEG blob into the project's app drawable resource directory. handle first
 * assembles the prompt and checks the context-sharing setting. It then streams the model's
 * response, saving matching blobs and recording a resource reference for each. Exceptions raised
 * during generation or writing become an error Response, and success returns the collected
 * references joined into one string.
 */
package com.android.studio.ml.npa.tools

import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.experimental.GeminiModel
import com.android.studio.ml.experimental.GeminiModels
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.onEach

class GenerateImageToolHandler(
  val context: ToolContext,
  val args: GenerateImageArgs,
) : ToolHandler {

    override suspend fun handle(): Response {
        // trimMargin strips each line's leading whitespace up to and including "|", so the
        // indented template yields flush-left lines; name "logo", width 64 and height 32 give
        // "Generate an image logo with size 64*32 pixels,".
        val promptMessage =
            """
                |Generate an image ${args.imageName} with size ${args.imageWidth}*${args.imageHeight} pixels,
                |**in the style of ${args.imageStyle}**.
                |The image should match the description: ${args.imageContentDescription}.
                """
                .trimMargin()

        // The prompt holds a single user message carrying the text and an empty file list.
        val prompt = PromptBuilderImpl(context.project)
            .apply { userMessage { text(promptMessage, emptyList()) } }
            .build()

        // Context sharing is required when any chunk uses files or a context message carries files not attached by the user.
        val usedContext = prompt.messages.any {
            message -> ((message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() }
                ||
                    (message is Prompt.ContextMessage && message.files.any { file -> !file.attachedByUser })))
        }

        // check throws IllegalStateException here, outside the try block, so this failure
        // propagates instead of becoming an error Response.
        check(!usedContext || ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
            "User has not enabled context sharing. This setting must be " +
                "checked before building a prompt that used any files as context."
        }

        // Holds one reference string per image written and stays empty if the stream yields no PNG
        // or JPEG blob.
        val resourceId = mutableListOf<String>()

        try {
            val geminiModel = GeminiModel(
                modelId = GeminiModels.GEMINI_2_5_FLASH_IMAGE,
                apiKeyProvider = { GeminiApiKeyService.getInstance().getGeminiApiKey() },
            )

            // The returned flow does nothing until collect runs it, and onEach writes each blob as
            // it arrives.
            geminiModel
                .generateContent(
                    prompt = prompt,
                    configuration = GenerationConfig()
                )
                .filterIsInstance<Content.BlobContent>()
                .onEach { content ->
                    val imageData = content.blob.data
                    // Blobs of any other MIME type are skipped without error.
                    if (content.blob.mimeType == MimeType.PNG ||
                        content.blob.mimeType == MimeType.JPEG) {
                        val extension = if (content.blob.mimeType == MimeType.PNG) "png" else "jpg"
                        val drawableDir = File("${context.project.basePath}/app/src/main/res/drawable")
                        val outputFile = File(drawableDir, "${args.imageName}.$extension")
                        // Comparing canonical parents rejects names such as "../x" or "a/b" whose
                        // file would land outside drawable; the IllegalArgumentException is caught
                        // below.
                        require(outputFile.canonicalFile.parentFile == drawableDir.canonicalFile) {
                            "Invalid image name: ${args.imageName}"
                        }
                        // The file is created or overwritten, and use closes the stream even when
                        // write throws.
                        FileOutputStream(outputFile).use { outputStream ->
                            outputStream.write(imageData)
                            resourceId.add("Resource id: R.drawable.${args.imageName}.")
                        }
                    }
                }
                .collect { }
        } catch (e: Exception) {
            // Any exception, including model, network or I/O failures, is reported with its
            // message.
            return Response.error(
                "The generate image request resulted in an error: ${e.message}",
                Response.ToolExecutionStatus.ERROR_OCCURRED,
            )
        }

        // Reached when the stream finished without writing any image.
        if (resourceId.isEmpty()) {
            return Response.error(
                "No image generated",
                Response.ToolExecutionStatus.ERROR_OCCURRED,
            )
        }

        // joinToString separates with ", ", so two saved blobs give two "Resource id:
        // R.drawable.logo." entries joined by a comma.
        return Response.success(resourceId.joinToString())
    }
}
