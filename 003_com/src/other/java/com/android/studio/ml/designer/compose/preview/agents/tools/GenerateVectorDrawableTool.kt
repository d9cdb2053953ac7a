/*
 * Turns a free-text description into Android Vector Drawable XML by asking a language model for
 * SVG and converting that SVG with Svg2Vector. The tool supplies its name and display texts, and
 * createHandler builds a Handler for each call that carries the context, the model provider and
 * the arguments. Handler.handle builds a one-message prompt from createPrompt and throws if the
 * built prompt used files while context sharing is off. It then collects the model's text with
 * code fences stripped, writes it to a temp file and converts it. Model and conversion failures
 * become error Responses, with the raw SVG included for conversion failures, while cancellation is
 * rethrown.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.ide.common.vectordrawable.Svg2Vector
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.toList
import org.jetbrains.annotations.Nls

/**
 * The 24x24 and 200x200 sizes given here match the text that createPrompt appends for the "icon"
 * and "placeholder" image types.
 */
@ToolDescription(
    summary = "Generates a vector drawable from a description.",
    description = "This tool uses an AI model to generate an SVG image from a user-provided description, " +
        "then converts it to an Android Vector Drawable. The `imageType` parameter can be 'icon' for a simple, " +
        "monochrome 24x24 image, or 'placeholder' for a more detailed, colorful 200x200 image.",
)
@ToolResult(description = "The generated Vector Drawable XML content, or an error message.")
class GenerateVectorDrawableTool(
    private val modelProvider: ModelProvider,
) : Tool<GenerateVectorDrawableArgs> {
    override val name: String
        get() = "generate_vector_drawable"

    @Nls
    override fun getRunningDisplayText(args: GenerateVectorDrawableArgs): String {
        return SmlBundle.message("sml.studiobot.timeline.agent.tool.generateVector.running")
    }

    @Nls
    override fun getCompletedDisplayText(args: GenerateVectorDrawableArgs): String {
        return SmlBundle.message("sml.studiobot.timeline.agent.tool.generateVector.completed")
    }

    /**
     * A new Handler is built for each call, so invocations share only the model provider and never
     * any per-call state.
     */
    override fun createHandler(
        context: ToolContext,
        args: GenerateVectorDrawableArgs
    ): ToolHandler {
        return Handler(context, modelProvider, args)
    }

    private class Handler(
        private val context: ToolContext,
        private val modelProvider: ModelProvider,
        private val args: GenerateVectorDrawableArgs,
    ) : ToolHandler {

        override suspend fun handle(): Response {
            // The model is fetched again on every handle call rather than being kept in the
            // handler.
            val model = modelProvider.getModel()
            val project = context.project
            val prompt = createPrompt(args.description, args.imageType)
            val builder = PromptBuilderImpl(project)
            // Add the main user message
            builder.userMessage {
                text(prompt, listOf())
            }

            val promptToSend = builder.build()

            // --- START: CONTEXT SHARING GUARD ---
            // Check if any files were actually added to the prompt.
            val usedAnyFiles = promptToSend.messages.any { message ->
                // Check if any chunk in the message used files
                message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
                        // Check if this is a ContextMessage that has any files not explicitly attached
                        (message is Prompt.ContextMessage && message.files.any { file -> !file.attachedByUser })
            }

            // The check runs on the built prompt, so it sees every message that will be sent.
            // Throwing instead of returning an error Response sends the failure out of handle to
            // its caller rather than back to the model as a tool result.
            if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
                // This is a developer error. We must throw an exception.
                throw IllegalStateException(
                    "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
                )
            }
            // --- END: CONTEXT SHARING GUARD ---

            val svgContent = try {
                // filterIsInstance drops non-text parts, and toList gathers the whole flow, so the
                // joined text exists only after the model has finished.
                val response = model.generateContent(promptToSend).filterIsInstance<Content.TextContent>().toList()
                // The order matters: removing "```" first would leave a stray "xml". For example,
                // "```xml\n<svg/>\n```" becomes "\n<svg/>\n".
                response.joinToString("") { it.text.replace("```xml", "").replace("```", "") }
            } catch (e: CancellationException) {
                // CancellationException is itself an Exception, so without this rethrow the next
                // catch would report coroutine cancellation as a tool error.
                throw e
            } catch (e: Exception) {
                return Response.error("Error calling Gemini: ${e.message}", Response.ToolExecutionStatus.ERROR_OCCURRED)
            }

            // isBlank also rejects output that is only whitespace, such as a reply that held
            // nothing but code fences.
            if (svgContent.isBlank()) {
                return Response.error("Gemini did not return any content.", Response.ToolExecutionStatus.ERROR_OCCURRED)
            }

            // Now convert
            val tempSvgFile = Files.createTempFile("generated_vector", ".svg")
            // parseSvgToXml reads from a file path, so the SVG text is written to a temp file
            // first.
            Files.writeString(tempSvgFile, svgContent)
            val vectorDrawableXml = try {
                val outputStream = ByteArrayOutputStream()
                // A non-empty returned string means the conversion failed. The raw SVG is appended
                // to the error so the caller can see what was rejected.
                val errorMessage = Svg2Vector.parseSvgToXml(tempSvgFile, outputStream)
                if (errorMessage.isNotEmpty()) {
                    return Response.error(
                        "SVG to Vector Drawable conversion error: $errorMessage\n\n$svgContent",
                        Response.ToolExecutionStatus.ERROR_OCCURRED
                    )
                }
                outputStream.toString(Charsets.UTF_8)
            } catch (e: Exception) {
                return Response.error(
                    "Error converting SVG to Vector Drawable: ${e.message}\n\n$svgContent",
                    Response.ToolExecutionStatus.ERROR_OCCURRED
                )
            } finally {
                // Because this is a finally block, the temp file is deleted on success, on the
                // early return above and on exceptions alike.
                Files.delete(tempSvgFile)
            }

            return Response.success(vectorDrawableXml)
        }

        private fun createPrompt(description: String, imageType: String): String {
            // The description is inserted verbatim between single quotes. The raw string keeps its
            // indentation, so that whitespace is sent to the model as is.
            val basePrompt = """Generate an SVG image for the following description: '$description'.
        Respond with only the SVG contents, no other text since the result will be put into an
        svg file.

        We will convert the SVG to a different format so there are some restrictions on the SVG:
        - No filter primitive elements: (e.g., <feGaussianBlur>, <feBlend>, <feMerge>).
        - No text or font elements: (e.g., <text>, <font>, <tspan>, <glyph>). The provided GenerateVectorDrawableTool.kt explicitly prompts the AI to avoid these.
        - No animation elements: (e.g., <animate>, <set>, <animateMotion>).
        - No scripting, linking, or external objects: (e.g., <script>, <a>, <image>, <foreignObject>).
        - No complex structural and reusability elements: (e.g., <symbol>, <marker>, <pattern>, <switch>).
        - No light source elements for filters: (e.g., <fePointLight>, <feSpotLight>).
        - Limited gradient attributes: The gradientTransform attribute is explicitly ignored.
        - No nested clipPath elements: A <clipPath> that references another <clipPath> is not supported.
        - No multiple <svg> tags: The file must contain only one <svg> element.
        - No circular dependencies: Using <use> tags to create a circular reference will result in an error.
        """
            // lowercase makes the match case-insensitive, so "Icon" picks the 24x24 text. Any
            // other value, including an empty one, adds nothing, and the base prompt is sent
            // alone.
            val typeSpecifics = when (imageType.lowercase()) {
                "icon" -> " The SVG should be suitable for an Android application icon. It should be simple, monochrome (black on transparent background), and have a viewport of 24x24."
                "placeholder" -> " The SVG should be suitable for a placeholder image in an app. It can be more detailed and colorful. A viewport of 200x200 is appropriate."
                else -> ""
            }
            return basePrompt + typeSpecifics
        }

    }
}
