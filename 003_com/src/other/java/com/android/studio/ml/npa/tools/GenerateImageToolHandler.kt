/*
 * Builds an image-generation prompt from a tool call's arguments, sends it to a Gemini image model
 * and saves each returned PNG or JPEG blob into the project. Mockups use the Pro model and are
 * saved under input_images, while other images use the Flash model and are saved under
 * app/src/main/res/drawable. A mockup request returns success without calling any model if
 * input_images already holds any entry. On success a mockup call returns the last blob received,
 * and an asset call returns the joined resource-id strings. Exceptions thrown inside the
 * generation block become error responses.
 */
package com.android.studio.ml.npa.tools

import com.android.studio.ml.aistudio.GeminiModel
import com.android.studio.ml.aistudio.GeminiModels
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.npa.PromptConstants
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.onEach
import java.io.File
import java.io.FileOutputStream

class GenerateImageToolHandler(
    val context: ToolContext,
    val args: GenerateImageArgs
): ToolHandler {
    override suspend fun handle(): Response {

        // Any entry in input_images counts as an existing mockup, even a file that was not
        // generated here.
        if (args.imageType == ImageType.MOCKUPS && checkIfScreenshotExists(context)) {
            return Response.success("Mockup already exists. No images will be generated")
        }

        // The asset prompt uses trimMargin, so each leading "|" and the indentation before it are
        // removed.
        val promptMessage = if (args.imageType == ImageType.MOCKUPS) {
            "\n          File Name: ${args.imageName}" +
                "\n          File Description: ${args.imageContentDescription}" +
                "\n          Image Style: ${args.imageStyle}" +
                "\n          Generate only PNG Files. DO NOT GENERATE JPG\n        \n\n" +
                PromptConstants.CODER_AGENT_VISUAL_IMPLEMENTATION_GUIDELINE.trimIndent()
        } else {
            """
        |Generate an image ${args.imageName} with size ${args.imageWidth}*${args.imageHeight} pixels,
        |**in the style of ${args.imageStyle}**.
        |The image should match the description: ${args.imageContentDescription}.
        """.trimMargin()
        }

        val project = context.project
        val builder = PromptBuilderImpl(project)
        builder.userMessage { text(promptMessage, emptyList()) }
        val prompt = builder.build()

        // A prompt that carries files as context may only be built when context sharing is enabled
        val usedAnyFiles = prompt.messages.any { message ->
            message.chunks.any { it.filesUsed.isNotEmpty() } ||
                (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
        }
        // This check runs before the try block, so a failure throws IllegalStateException out of
        // handle instead of becoming an error Response.
        check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
            "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
        }

        //generates the actual image data
        var imageGenV1: Blob? = null
        // Holds one entry per written file; if it is empty after collection, the call returns an
        // error.
        val resourceId = mutableListOf<String>()
        try {
            if (args.imageType == ImageType.MOCKUPS) {
                // MOCKUPS: Use Pro Model
                GeminiModel(GeminiModels.GEMINI_3_PRO_IMAGE_PREVIEW) { GeminiApiKeyService.getInstance().geminiApiKey }
            } else {
                // ASSETS: Use Flash Model
                GeminiModel(GeminiModels.GEMINI_2_5_FLASH_IMAGE) { GeminiApiKeyService.getInstance().geminiApiKey }
            }.generateContent(prompt, GenerationConfig())
                .filterIsInstance<Content.BlobContent>()
                .onEach {
                    // This assignment comes before the mime check, so it holds the last blob seen,
                    // whatever its type.
                    imageGenV1 = it.blob
                    val mimeType = it.blob.mimeType
                    if (mimeType == MimeType.PNG || mimeType == MimeType.JPEG) {
                        val extension = if (mimeType == MimeType.PNG) "png" else "jpg"

                        val relativeFilePath = if (args.imageType == ImageType.MOCKUPS) {
                            "input_images"
                        } else {
                            "app/src/main/res/drawable"
                        }

                        val outputDir = File(context.project.basePath + "/" + relativeFilePath)
                        val outputFile = File(outputDir, "${args.imageName}.$extension")
                        // Rejects names that resolve outside the output directory. For example,
                        // "../x" with the drawable path resolves to app/src/main/res/x.png and is
                        // refused. The IllegalArgumentException is caught below and returned as an
                        // error response.
                        require(outputFile.canonicalFile.toPath().startsWith(outputDir.canonicalFile.toPath())) {
                            "Image name must resolve to a file inside $relativeFilePath"
                        }
                        // Directories are created only after the name has passed validation.
                        outputDir.mkdirs()

                        // An existing file with the same name is overwritten. The use block closes
                        // the stream even if the write throws.
                        FileOutputStream(outputFile).use { fos ->
                            fos.write(it.blob.data)
                            // Mockups also add an entry here, but for them it only marks that
                            // something was written. Several blobs with the same name give
                            // duplicate ids and a single file.
                            resourceId.add("Resource id: R.drawable.${args.imageName}.")
                        }
                    } else {
                        // Skips only this blob; later blobs in the flow are still handled.
                        return@onEach
                    }
                }
                .collect {}
            // The empty collect only drives the flow so that onEach runs. The response is chosen
            // after the stream ends.
            return if(resourceId.isEmpty()){
                Response.error("No image generated",
                    Response.ToolExecutionStatus.ERROR_OCCURRED)
            } else {
                if (args.imageType == ImageType.MOCKUPS) {
                    // IF MOCKUP: Return the last image as a blob
                    Response.success(blob = imageGenV1)
                } else {
                    // IF ASSET: Return the resource ids
                    Response.success(resourceId.joinToString())
                }
            }
        } catch (e: Exception) {
                return Response.error("The generate image request resulted in an error: ${e.message}",
                    Response.ToolExecutionStatus.ERROR_OCCURRED)
        }

    }

    /**
     * listFiles returns null on an I/O error, and this method treats that as empty.
     */
    private fun checkIfScreenshotExists(context: ToolContext): Boolean {

        val directory = File(context.project.basePath + "/input_images")
        if(directory.exists() && directory.isDirectory) {
            val files = directory.listFiles()
            return !files.isNullOrEmpty()
        }

        return false

    }
}
