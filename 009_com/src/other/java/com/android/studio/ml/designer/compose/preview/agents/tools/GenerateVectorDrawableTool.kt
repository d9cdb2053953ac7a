/*
 * Turns a text description into Android vector drawable XML for an agent tool call.
 * GenerateVectorDrawableTool creates one Handler per call. That Handler builds a single
 * user-message prompt from the description and image type. It then collects the model's streamed
 * reply, keeps only text with code fences stripped, writes that SVG to a temporary file and
 * converts it with Svg2Vector. Model failures, a blank reply and conversion problems come back as
 * error Responses, while cancellation and the context-sharing check are thrown.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.ide.common.vectordrawable.Svg2Vector
import com.android.studio.ml.ModelProvider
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.toList
import java.io.ByteArrayOutputStream
import java.nio.file.Files

/**
 * The imageType values named in this description match the two cases in createPrompt; any other
 * value just adds no type-specific text.
 */
@ToolDescription(
  summary = "Generates a vector drawable from a description.",
  description =
    "This tool uses an AI model to generate an SVG image from a user-provided description, then converts it to an Android Vector Drawable. The `imageType` parameter can be 'icon' for a simple, monochrome 24x24 image, or 'placeholder' for a more detailed, colorful 200x200 image.",
  examples = [],
)
@ToolResult(description = "The generated Vector Drawable XML content, or an error message.")
class GenerateVectorDrawableTool(private val modelProvider: ModelProvider) :
  Tool<GenerateVectorDrawableArgs> {
  override val name: String = "generate_vector_drawable"

  override fun createHandler(
    context: ToolContext,
    args: GenerateVectorDrawableArgs,
  ): ToolHandler {
    // A fresh Handler is created for every invocation and carries that call's args.
    return Handler(context, modelProvider, args)
  }

  /**
   * Both display texts are fixed and ignore args, so the description itself is never shown.
   */
  override fun getRunningDisplayText(args: GenerateVectorDrawableArgs): String {
    return "Generating a vector drawable from the description"
  }

  override fun getCompletedDisplayText(args: GenerateVectorDrawableArgs): String {
    return "Generated a vector drawable from the description"
  }

  private class Handler(
    private val context: ToolContext,
    private val modelProvider: ModelProvider,
    private val args: GenerateVectorDrawableArgs,
  ) : ToolHandler {
    /**
     * The steps run in a fixed order: build the prompt, check context sharing, call the model,
     * convert the reply. Only the last step's output becomes the success result.
     */
    override suspend fun handle(): Response {
      val model = modelProvider.model
      val project = context.project

      val promptText = createPrompt(args.description, args.imageType)
      val builder = PromptBuilderImpl(project)
      // The prompt holds one user message with an empty file list, so the context-sharing check
      // below only fires if the builder adds files itself.
      builder.userMessage { text(promptText, emptyList()) }
      val prompt = builder.build()

      // A prompt that carries files as context may only be built when context sharing is enabled.
      if (
        prompt.messages.any { message ->
          message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
            (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
        } && !ContextSharingSettingsProvider.isContextSharingAllowed(project)
      ) {
        // This is thrown rather than returned as an error Response, so it reaches the caller of
        // handle.
        throw IllegalStateException(
          "User has not enabled context sharing. " +
            "This setting must be checked before building a prompt that used any files as context."
        )
      }

      val svgContent: String
      try {
        // "```xml" is removed before "```"; in the other order "xml" would stay behind. For
        // example, the chunks "```xml\n<svg" and "/>```" join to "\n<svg/>".
        svgContent = model
            .generateContent(prompt)
            .filterIsInstance<Content.TextContent>()
            .toList()
            .joinToString("") { it.text.replace("```xml", "").replace("```", "") }

        // Blank output is rejected here so an empty file never reaches the converter.
        if (svgContent.isBlank()) {
          return Response.error(
            "Gemini did not return any content.",
            Response.ToolExecutionStatus.ERROR_OCCURRED,
          )
        }
      } catch (e: CancellationException) {
        // Caught before the general Exception handler because CancellationException is an
        // Exception; rethrowing lets coroutine cancellation propagate instead of being reported as
        // a model error.
        throw e
      } catch (e: Exception) {
        // The exception message may be null, in which case the text reads "Error calling Gemini:
        // null".
        return Response.error(
          "Error calling Gemini: ${e.message}",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
        )
      }

      val vectorDrawable: String
      // The SVG text goes through a temporary file because Svg2Vector parses from a path. The
      // finally block deletes it on every exit, including the early error returns inside the try.
      val tempSvg = Files.createTempFile("generated_vector", ".svg")
      Files.writeString(tempSvg, svgContent)
      vectorDrawable = try {
        val out = ByteArrayOutputStream()
        // Svg2Vector writes the XML into out and returns a report string; only that string decides
        // success.
        val p = Svg2Vector.parseSvgToXml(tempSvg, out)
        // An empty result means the conversion succeeded. Any other text is the converter's error
        // report, and the written output is discarded.
        if (p!!.isNotEmpty()) {
          // The SVG text is appended so the caller can see what the model produced when conversion
          // fails.
          return Response.error(
            "SVG to Vector Drawable conversion error: ${p}\n\n$svgContent",
            Response.ToolExecutionStatus.ERROR_OCCURRED,
          )
        } else {
          out.toString(Charsets.UTF_8)
        }
      } catch (e: Exception) {
        // Exceptions thrown while parsing get the same shape as a converter report: message plus
        // the SVG text.
        return Response.error(
          "Error converting SVG to Vector Drawable: ${e.message}\n\n$svgContent",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
        )
      } finally {
        Files.delete(tempSvg)
      }

      return Response.success(vectorDrawable)
    }

    /**
     * imageType is compared after lowercase(), so "Icon" and "ICON" both select the icon text.
     */
    private fun createPrompt(description: String, imageType: String): String {
      val basePrompt =
        """Generate an SVG image for the following description: '$description'.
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

      // For imageType "placeholder" the prompt ends with the 200x200 sentence. For "banner" it
      // ends with the base restrictions only.
      val typeSpecifics =
        when (imageType.lowercase()) {
          "icon" ->
            " The SVG should be suitable for an Android application icon. It should be simple, monochrome (black on transparent background), and have a viewport of 24x24."

          "placeholder" ->
            " The SVG should be suitable for a placeholder image in an app. It can be more detailed and colorful. A viewport of 200x200 is appropriate."

          else -> ""
        }
      // Each type-specific text starts with a space so it reads as a new sentence after the base
      // prompt.
      return basePrompt + typeSpecifics
    }
  }
}
