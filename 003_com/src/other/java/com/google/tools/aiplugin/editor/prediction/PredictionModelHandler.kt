/*
 * Builds a text prompt from a user's recent edit history, sends it to the wrapped model, and turns
 * the model's reply into a reasoning string plus a parsed diff. predict calls composePrompt, then
 * model.generate, logs the raw reply, and hands it to parseResponse, which relies on splitDiffs to
 * cut the reply at marker lines. The prompt itself tells the model to emit those markers, so the
 * marker text in the prompt sections and the strings searched for in splitDiffs must stay
 * identical. The handler keeps no state of its own beyond the model it wraps.
 */
package com.google.tools.aiplugin.editor.prediction

import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Path
import java.text.ParseException

/**
 * File-level logger keyed to the handler class; here it only records the raw model reply.
 */
private val logger = Logger.getInstance(PredictionModelHandler::class.java)

/** Handles running a prediction model. */
class PredictionModelHandler(val model: PredictionModel) {

  /**
   * Predicts a user's next actions based on recent text-edit-related user actions.
   *
   * @param history the user's most recent code-edit-related actions
   * @return an instance of [ModelResponse] from the model response to the given [history]
   */
  suspend fun predict(history: EditHistory): ModelResponse {
    // The history must hold at least one event, because composePrompt reads the last event for the
    // current file contents and path.
    val prompt: String = composePrompt(history)
    // Suspends until the model returns; any exception raised by generate passes straight out of
    // predict.
    val response: String = model.generate(prompt)
    // Logged before parsing, so a reply that later fails to parse still shows up in the log.
    logger.info("[NEP]: Raw response:\n $response")
    // Can throw ParseException from splitDiffs when the reply has neither marker line or ends
    // right at the diff marker.
    return parseResponse(response)
  }

  // Rejoins the reasoning lines with "\n" into one string and rejoins the diff lines into one text
  // for Diff.parseDiff; on a no-suggestion reply the diff line list is empty.
  fun parseResponse(botResponse: String): ModelResponse {
    val (reasoning, diff) = splitDiffs(botResponse)
    return ModelResponse(
      reasoning.joinToString(separator = "\n"),
      Diff.parseDiff(diff.joinToString(separator = "\n")),
    )
  }

  // Splits a reply into the lines before a marker line and the lines after it. Example:
  // "a\nb\n==== DIFF ====\nx" gives lines [a, b, ==== DIFF ====, x], the marker is at index 2, and
  // the result is ([a, b], [x]); the marker line belongs to neither half.
  @VisibleForTesting
  @Throws(ParseException::class)
  internal fun splitDiffs(response: String): Pair<List<String>, List<String>> {
    // lines() splits on \n, \r\n and \r; a trailing newline produces a final empty line, which
    // ends up among the diff lines.
    val responseLines = response.lines()

    // Check if the response indicates no suggestion was generated.
    val noSuggestionIndex = responseLines.indexOfFirst { line -> line.startsWith("==== NO SUGGESTION ====") }
    // Checked before the diff marker, so a no-suggestion marker wins even when a diff marker also
    // appears; the marker and everything after it are dropped. Matching uses startsWith, so text
    // after the marker on the same line is tolerated but leading whitespace is not.
    if (noSuggestionIndex >= 0) {
      return Pair(responseLines.subList(0, noSuggestionIndex), emptyList())
    }
    // Find the line indicating the start of diffs.
    val diffStartIndex = responseLines.indexOfFirst { line -> line.startsWith("==== DIFF ====") }

    // Ensure that a DIFF header was found and there are lines after it.
    if (diffStartIndex >= 0 && diffStartIndex + 1 < responseLines.size) {
      // subList returns views backed by responseLines rather than new lists.
      val linesBeforeDiff = responseLines.subList(0, diffStartIndex)
      // List of the actual diff line contents.
      val linesOfCode = responseLines.subList(diffStartIndex + 1, responseLines.size)
      return Pair(linesBeforeDiff, linesOfCode)
    } else {
      // Thrown both when the marker is absent and when it is the very last line, leaving no diff
      // content; the offset is -1 because no position is reported.
      throw ParseException("No diff found in response.", -1)
    }
  }

  // Assembles the prompt in a fixed order: instructions, the numbered action history, the current
  // file in a fenced block, the objective and no-suggestion rules, the edit rules, the diff
  // format, and a closing line.
  private fun composePrompt(history: EditHistory): String {
    val events = history.events()
    val userActions = StringBuilder()
    // Files and actions are numbered from zero, and action numbers restart for each file. Example:
    // two events, the first with two edits, give "[File 0]: A.kt", "[Action 0]", "[Action 1]",
    // then "[File 1]: B.kt". Only the file name is kept; Path.of rejects strings that are not
    // valid paths.
    events.forEachIndexed { i, edit ->
      userActions.append("\n[File $i]: ${Path.of(edit.path).fileName}\n")
      edit.edits.forEachIndexed { j, event -> userActions.append("[Action $j]:\n${event.diff}\n") }
    }

    // The after text of the last event stands for the file being edited now; last() throws
    // NoSuchElementException on an empty list.
    val currentFileContents: String = events.last().after

    val prompt = StringBuilder()
    // trimMargin strips everything up to and including each leading "|" and drops a blank first
    // and last line, so the indentation of the Kotlin source does not reach the prompt.
    prompt.append(
      """
    |### Core Instructions ###
    |
    |**PURPOSE:**
    |You are an extremely sophisticated, helpful, and excellent AI coding assistant based on Google Gemini.
    |You operate as a plugin to any flavor of the IntelliJ IDE.
    |You are pair programming with the user of the IDE to complete the user's objective.
    |The user's objective may involve creating new or modifying existing code in order to solve problems in a bug-free and efficient manner, or finding and fixing bugs.
    |
    |**Context:**
    |You will given a list of user's interactions with a file in the IDE, in chronological order (with most-recent events having higher relevance with regards to the objective), as well as the current state of the IDE.
    |  * User interactions may include data such as text modifications, code selection, cut & paste actions, etc....
    |  * IDE state may include contents of the file, opened files/tabs (files can be opened multiple times), opened projects, clipboard contents, etc....
    |Your own objective is to understand what the user is trying to do (or has missed) based on recent actions and state of the IDE, and anticipate/predict what the user wants to do next. This can include anticipating if the user may want to:
    |  * Add, edit, or delete code.
    |  * Duplicate and adapt some pattern in multiple places in the codebase.
    |  * And much more.
    |
    """
        .trimMargin()
    )

    if (userActions.isNotEmpty()) {
      prompt.append(
        "### Recent User Actions and Edits Performed###\n\nThe following are a list of the user's most recent actions, starting from oldest, to most recent:\n\n$userActions\n\n"
      )
    }

    // Unlike the action list, which shows only file names, this names the last event's full path
    // string.
    prompt.append(
      """
        |### State of the Source File ###
        |
        |The most recent contents of the file the user is currently editing is given below.
        |This state of the file is AFTER all listed user edits/actions have been completed and reflected in the code.
        |In the listing of the file, every line of code is prefixed with the line number in square brackets. This is only for your reference, and does not existing in the original file.
        |The contents of the code files are net of all the above accepted suggestions (if any), in addition to user edits/undos before, between, and after the accepted suggestions.
        |The application of the aforementioned user actions resulted in the following up-to-date contents of the file "${events.last().path}":
        """
        .trimMargin()
    )

    prompt.append("\n```\n")
    prompt.append(currentFileContents)
    // Ensures the closing fence sits on its own line: contents "x = 1" become "```\nx = 1\n```\n".
    if (!currentFileContents.endsWith("\n")) prompt.append("\n")
    prompt.append("```\n")
    // The "==== NO SUGGESTION ====" text given here is the exact marker that splitDiffs searches
    // for; changing one without the other breaks parsing.
    prompt.append(
      """
        |### Objective and Approach ###
        |
        |With all the aforementioned information, perform the following instructions:
        |  * Read through the original code to identify what is missing in the current file due to user modifications to the file.
        |  * Anticipate what pattern is being established and what important and non-trivial code is missing and yet to be written.
        |  * You should try harder than to just suggest simple code edits (simple code edits are things like closing braces or quotation marks). These are already automatically handled by the IDE. However, do not guess.
        |  * The most recent actions may contain edits in which the user is in the middle of. Anticipate what the user is doing, and also complete what the user may be in the middle of.
        |  * Do not suggest user edits that have already been performed.
        |  * Do not suggest attempt to restructure the code; only continue with what the user is doing.
        |  * Do not suggest TODOs. Instead, complete the about-to-be-suggested-TODOs yourself to the best of your abilities.
        |  * When there are multiple possibilities of what you think the user can do next, you should prioritize your explanation based on the following priorities (lower numbered are more important), but you should only do one of them:
        |    1) Code that will let the file compile.
        |    2) Complete the effects of what the user did across the function unit where the edit resides.
        |    3) Apply the pattern elsewhere if the pattern makes sense.
        |  * If the most recent code-related action is a clipboard copy, then consider pasting as an option, with the following in mind:
        |    ** "Code-related actions" are actions not related to the state of the IDE (e.g. projects/files opened, caret position changes, etc...), but are instead are potentially/actually related to dealing with the state of the code (e.g. editing, copy and pasting, moving code, refactoring code, etc...).
        |    ** If it's applicable to the current context file, try to translate the clipboard contents from potentially another programming language to the language in the current context file, if the languages aren't the same.
        |    ** You should check to see where the user is likely to paste this potentially translated code.
        |    ** You should also adapt the translated code to use variable names and style of the predicted destination scope.
        |    ** It's also very possible the copied content is not code, pseudo code, or a plain-text computer algorithm, in which case you should ignore the clipboard contents to try to predict other user actions.
        |
        |Predict the immediate task the user is attempting to accomplish. For this prediction, output a short, concise summary and explanation of what you think the immediate task is that has not already been done in the code.
        |  * Do NOT suggest new functionality. Only help in completing user intent, completing existing code, or extending patterns from recent user actions.
        |  * Only spend up to three average-length sentences for this step.
        |Now, based on the prediction and the up-to-date code, determine which one of the following two options is most appropriate:
        |  1) If the user has already sufficiently completed the immediate task that is being attempted, then on a new line output "==== NO SUGGESTION ====" and end the response.
        |    a) When there is nothing left to be done without making wild guesses, this is considered the most helpful suggestion.
        |    b) Double check to ensure the user hasn't already done what you're suggesting. If so, this is the correct option to chose.
        |  2) If there is more concrete work to be done, continue with the remainder of the instructions, which is to suggest edits to the code.
        |
      """
        .trimMargin()
    )

    prompt.append(
      """
        |### Objective and Approach ###
        |
        |Edit suggestions to the code will be in the unified format.
        |The diff will always be the last section of your response, no exceptions.
        |The code suggestions contained in the diff should always materially help the user get closer to completing your anticipations of their objective (formatting allowed).
        |Do not output hunks whose results, after application, are identical to the original code.
        |Method calls in the code you suggest should only call methods that already exist, or the suggestion itself should include the implementation of the code (and all appropriate imports).
        |Reuse existing methods instead of creating new methods that have the same functionality as existing methods.
        |You will always follow the style (format, punctuation, whitespace settings, capitalization, lines separation between methods and variables, etc...) of the context file.
        |You will always refer to the current contents of the file to determine if what you are about to suggest is even needed. Sometimes, what you suggest may have already been done automatically by the IDE.
        |Give suggestions that you are confident in.
        |At this point, if you realize what you are going to suggest has already been done (refer to the up-to-date code), just don't suggest any diffs and stop generation here.
        |
      """
        .trimMargin()
    )
    // Placed after all other instruction sections, so the diff format rules are the last
    // instructions before the closing line.
    prompt.append(diffFormatPrompt)
    prompt.append("This is the end of the request prompt. Please form your response. Do not be lazy, give it your all, and try as best as you can. Thank you.")

    return prompt.toString()
  }

  // Computed getter, so the string is rebuilt on each access. It carries the "==== DIFF ===="
  // marker that splitDiffs looks for, and the model must print it on its own line before the code
  // blocks.
  val diffFormatPrompt: String
    get() =
      """
        |### Diff Format ###
        |
        |On a new line, you will output exactly "==== DIFF ====" (to indicate the start of the code update section).
        |You will then, starting on a new line, generate the necessary source code updates to fully implement your predicted actions of the user.
        |The source code updates has to be in the following format (NOT git/Unix diff format):
        |  * The whole suggestion is divided into one or more markdown code blocks.
        |  * Each code block represents a contiguous section of code that you wish to replace.
        |  * The format for each code block is in the standard git/Unix unified diff format.
        |  * You can have more than one hunk in the diff if the code you wish to change is not contiguous in lines.
        |  * The hunks you output in sequence must always be in decreasing (descending) acceptance likelihood order, starting with the most likely. Higher likelihood means that the associated chunk is more likely to be accepted by the user, which usually means it a suggestion that is more important and correct.
        |  * If you are updating only a portion of a line (i.e. insertion or deletion of a subsection of the line), you have to recite the portions that are not updated.
        |
      """
        .trimMargin()
}
