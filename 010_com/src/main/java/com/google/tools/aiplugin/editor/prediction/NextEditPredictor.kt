/*
 * Builds a text prompt from a DocumentHistory, sends it to a PredictionModel, and turns the reply
 * into a Prediction holding the model's reasoning and a parsed Diff. The prompt is assembled in a
 * fixed order: the intro, then the numbered user actions when there are any, the normalized file
 * path and current contents, the guidance, and finally the diff rules. Parsing depends on two
 * marker lines that the prompt asks the model to emit, "==== NO SUGGESTION ====" and "==== DIFF
 * ====", so the prompt text and splitDiffs must use the same marker strings. The class keeps no
 * mutable state beyond the injected model.
 */
package com.google.tools.aiplugin.editor.prediction

import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.diagnostic.Logger
import java.text.ParseException
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.time.TimeSource

/**
 * File-level logger, shared by all instances and categorized under NextEditPredictor.
 */
private val logger = Logger.getInstance(NextEditPredictor::class.java)

/** Predicts the next edit based on the current text and edit actions. */
class NextEditPredictor(val model: PredictionModel) {
  suspend fun predict(history: DocumentHistory): Prediction {
    // A monotonic mark is not affected by wall-clock changes; the duration it yields covers prompt
    // composition, the model call and parsing together.
    val start = TimeSource.Monotonic.markNow()
    val prompt = composePrompt(history)
    val response = model.generate(prompt)
    // Logged before parsing, so a response that later fails to parse still shows up in the log.
    logger.info("[NEP]: Raw response:\n $response")
    // A ParseException from splitDiffs is not caught here and propagates out of predict to its
    // caller.
    val parsedResponse = parseDiff(response)
    // Path and stamp come from the history the prompt was built from, not from the document's
    // state when the response arrives; the result field is always the empty string here.
    return Prediction(
        parsedResponse.reason,
        history.path,
        history.stamp,
        parsedResponse.diff,
        "",
        start.elapsedNow(),
    )
  }

  private fun composePrompt(history: DocumentHistory): String {
    // Numbers events from zero and renders each one through its toString, e.g. two edits give
    // "[Action 0]:\n<e0>\n[Action 1]:\n<e1>\n". An empty edit list leaves the builder empty, and
    // the actions section is then skipped.
    val userActions =
        history.edits.foldIndexed(StringBuilder()) { index, acc, event ->
          acc.append("[Action $index]:\n$event\n")
        }

    // Sections are appended in sequence. The indented raw strings go through trimIndent so their
    // source indentation does not reach the model.
    val prompt = StringBuilder()
    // Intro covers the general purpose of the Gemini code assistant and the context that will be
    // provided in this prompt.
    prompt.append(
        """
            ### Core Instructions ###

            **PURPOSE:**
            You are an extremely sophisticated, helpful, and excellent AI coding assistant based on Google Gemini.
            You operate as a plugin to any flavor of the IntelliJ IDE.
            You are pair programming with the user of the IDE to complete the user's objective.
            The user's objective may involve creating new or modifying existing code in order to solve problems in a bug-free and efficient manner, or finding and fixing bugs.

            **Context:**
            You will given a list of user's interactions with a file in the IDE, in chronological order (with most-recent events having higher relevance with regards to the objective), as well as the current state of the IDE.
              * User interactions may include data such as text modifications, code selection, cut & paste actions, etc....
              * IDE state may include contents of the file, opened files/tabs (files can be opened multiple times), opened projects, clipboard contents, etc....
            Your own objective is to understand what the user is trying to do (or has missed) based on recent actions and state of the IDE, and anticipate/predict what the user wants to do next. This can include anticipating if the user may want to:
              * Add, edit, or delete code.
              * Duplicate and adapt some pattern in multiple places in the codebase.
              * And much more.
            
        """
            .trimIndent()
    )
    // User actions give a history of the latest edit events the user performed.
    if (userActions.isNotEmpty()) {
      // This raw string is written flush-left and not trimmed, so the interpolated action text
      // keeps its own line breaks and indentation.
      prompt.append(
          """### Recent User Actions and Edits Performed###

The following are a list of the user's most recent actions, starting from oldest, to most recent:

$userActions

"""
      )
    }

    // State of the source file after all edits were applied.
    val path = history.path.normalize()
    // Normalizing removes "." and ".." segments, and invariantSeparatorsPathString prints the path
    // with forward slashes, so the same file reads identically on every OS. After trimIndent this
    // heading ends without a newline.
    prompt.append(
        """
            ### State of the Source File ###

            The most recent contents of the file the user is currently editing is given below.
            This state of the file is AFTER all listed user edits/actions have been completed and reflected in the code.
            In the listing of the file, every line of code is prefixed with the line number in square brackets. This is only for your reference, and does not existing in the original file.
            The contents of the code files are net of all the above accepted suggestions (if any), in addition to user edits/undos before, between, and after the accepted suggestions.
            The application of the aforementioned user actions resulted in the following up-to-date contents of the file "${path.invariantSeparatorsPathString}":
            """
            .trimIndent()
    )
    // The leading newline separates the file contents from the heading above. The contents are
    // inserted verbatim, without fencing or escaping.
    prompt.append("\n").append(history.after).append("\n")

    // Guidance on how to respond
    prompt.append(
        """
            ### Objective and Approach ###

            With all the aforementioned information, perform the following instructions:
              * Read through the original code to identify what is missing in the current file due to user modifications to the file.
              * Anticipate what pattern is being established and what important and non-trivial code is missing and yet to be written.
              * You should try harder than to just suggest simple code edits (simple code edits are things like closing braces or quotation marks). These are already automatically handled by the IDE. However, do not guess.
              * Do not suggest user edits that have already been performed.
              * Do not suggest attempt to restructure the code; only continue with what the user is doing.
              * When there are multiple possibilities of what you think the user can do next, you should prioritize your explanation based on the following priorities (lower numbered are more important), but you should only do one of them:
                1) Code that will let the file compile.
                2) Complete the effects of what the user did across the function unit where the edit resides.
                3) Apply the pattern elsewhere if the pattern makes sense.
              * If the most recent code-related action is a clipboard copy, then consider pasting as an option, with the following in mind:
                ** "Code-related actions" are actions not related to the state of the IDE (e.g. projects/files opened, caret position changes, etc...), but are instead are potentially/actually related to dealing with the state of the code (e.g. editing, copy and pasting, moving code, refactoring code, etc...).
                ** If it's applicable to the current context file, try to translate the clipboard contents from potentially another programming language to the language in the current context file, if the languages aren't the same.
                ** You should check to see where the user is likely to paste this potentially translated code.
                ** You should also adapt the translated code to use variable names and style of the predicted destination scope.
                ** It's also very possible the copied content is not code, pseudo code, or a plain-text computer algorithm, in which case you should ignore the clipboard contents to try to predict other user actions.

            Predict the immediate task the user is attempting to accomplish. For this prediction, please output a short, concise summary and explanation of what you think the immediate task is that has not already been done in the code.
              * Do NOT suggest new functionality. Only help in completing user intent, completing existing code, or extending patterns from recent user actions.
            Now, based on the prediction and the up-to-date code, determine which one of the following two options is most appropriate:
              1) If the user has already sufficiently completed the immediate task that is being attempted, then on a new line output "==== NO SUGGESTION ====" and end the response.
                a) When there is nothing left to be done without making wild guesses, this is considered the most helpful suggestion.
                b) Double check to ensure the user hasn't already done what you're suggesting. If so, this is the correct option to chose.
              2) If there is more concrete work to be done, continue with the remainder of the instructions, which is to suggest edits to the code.

        """
            .trimIndent()
    )

    // Plain concatenation rather than a trimmed raw string; the trailing blank line makes the
    // diff-format section begin as its own paragraph.
    prompt.append(
        "### Objective and Approach ###\n" +
            "\n" +
            "Edit suggestions to the code will be in the unified format.\n" +
            "The diff will always be the last section of your response, no exceptions.\n" +
            "The code suggestions contained in the diff should always materially help the user get closer to completing your anticipations of their objective (formatting allowed).\n" +
            "Do not output hunks whose results, after application, are identical to the original code.\n" +
            "Method calls in the code you suggest should only call methods that already exist, or the suggestion itself should include the implementation of the code (and all appropriate imports).\n" +
            "Reuse existing methods instead of creating new methods that have the same functionality as existing methods.\n" +
            "You will always follow the style (format, punctuation, whitespace settings, capitalization, lines separation between methods and variables, etc...) of the context file.\n" +
            "You will always refer to the current contents of the file to determine if what you are about to suggest is even needed. Sometimes, what you suggest may have already been done automatically by the IDE.\n" +
            "Give suggestions that you are confident in.\n" +
            "At this point, if you realize what you are going to suggest has already been done (refer to the up-to-date code), just don't suggest any diffs and stop generation here.\n\n"
    )
    // This section defines the "==== DIFF ====" marker that splitDiffs searches for. Changing the
    // wording here without changing the parser causes every response to fail with a
    // ParseException.
    prompt.append(diffFormatPrompt)
    // diffFormatPrompt ends with a newline, so this closing sentence starts on its own line.
    prompt.append(
        "This is the end of the request prompt. Please form your response. Do not be lazy, give it your all, and try as best as you can. Thank you."
    )
    return prompt.toString()
  }

  // Public so the diff-format rules can be read separately from the full prompt. The marker text
  // inside it must stay byte-identical to the one matched at the start of a line in splitDiffs.
  val diffFormatPrompt: String =
    "### Diff Format ###\n" +
      "\n" +
      "On a new line, you will output exactly \"==== DIFF ====\" (to indicate the start of the code update section).\n" +
      "You will then, starting on a new line, generate the necessary source code updates to fully implement your predicted actions of the user.\n" +
      "The source code updates has to be in the following format (NOT git/Unix diff format):\n" +
      "  * The whole suggestion is divided into one or more markdown code blocks.\n" +
      "  * Each code block represents a contiguous section of code that you wish to replace.\n" +
      "  * The format for each code block is in the standard git/Unix unified diff format.\n" +
      "  * You can have more than one hunk in the diff if the code you wish to change is not contiguous in lines.\n" +
      "  * The hunks you output in sequence must always be in decreasing (descending) acceptance likelihood order, starting with the most likely. Higher likelihood means that the associated chunk is more likely to be accepted by the user, which usually means it a suggestion that is more important and correct.\n" +
      "  * If you are updating only a portion of a line (i.e. insertion or deletion of a subsection of the line), you have to recite the portions that are not updated.\n"

  // Rejoins each part with "\n". Because lines() drops line terminators, a response with CRLF
  // endings comes back with LF only. When the model answers with no suggestion, Diff.parseDiff
  // receives an empty string.
  fun parseDiff(botResponse: String): PredictorResponse {
    // Example: "Add the import.\n==== DIFF ====\n```diff..." gives the reasoning ["Add the
    // import."] and the diff lines starting at the fence; the marker line belongs to neither part.
    val (reasoning, diff) = splitDiffs(botResponse)
    return PredictorResponse(reasoning.joinToString("\n"), Diff.parseDiff(diff.joinToString("\n")))
  }

  /**
   * Splits the given response into its reasoning and diff components.
   *
   * @throws ParseException if no diff is found in the response.
   */
  @VisibleForTesting
  @Throws(ParseException::class)
  internal fun splitDiffs(response: String): Pair<List<String>, List<String>> {
    // lines() splits on \n, \r\n and \r alike. A response ending in a newline produces a trailing
    // empty element.
    val responseLines = response.lines()
    // startsWith requires the marker at column zero, so an indented marker is not recognized,
    // while extra text after it on the same line is allowed. Only the first occurrence counts.
    val noResponseLine =
      responseLines.indexOfFirst { line -> line.startsWith("==== NO SUGGESTION ====") }
    // Checked before the diff marker, so a response containing both markers is treated as no
    // suggestion even if the diff marker comes first. All text before the marker becomes the
    // reasoning and the diff list is empty.
    if (noResponseLine >= 0) {
      return Pair(responseLines.subList(0, noResponseLine), listOf())
    }
    val diffLine = responseLines.indexOfFirst { line -> line.startsWith("==== DIFF ====") }
    // The diff marker must exist and be followed by at least one line. With lines ["a", "==== DIFF
    // ===="], index 1 + 1 equals the size 2, so this throws with an error offset of -1. "a\n====
    // DIFF ====\n" passes, because its trailing empty line makes the size 3 and yields a diff of
    // [""].
    if (diffLine >= 0 && diffLine + 1 < responseLines.size)
      // Both halves are subList views over responseLines, which nothing modifies afterwards.
      return Pair(
        responseLines.subList(0, diffLine),
        responseLines.subList(diffLine + 1, responseLines.size),
      )
    else throw (ParseException("No diff found in response.", -1))
  }
}
