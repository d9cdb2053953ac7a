/*
 * Reads notes back for the model. Each call makes a new MemoryTools for each file name in the
 * chosen session folder; that MemoryTools loads its JSON file when it is built, and the call joins
 * the files' "title: note" lines into one reply.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription

/**
 * Reads back the notes of the memory files [fileNames], found in the session's folder (with [useRootSession], the
 * folder of the session that started the agents).
 */
@ToolDescription(summary = "Recalls the notes kept in memory: decisions, known issues and the state of the work.")
class RecallTool(private val useRootSession: Boolean, private vararg val fileNames: String) : Tool<NoArgs> {
  override val name = "recall"

  override val icon = BasicToolIcon.READ

  override fun getDisplayText(args: NoArgs) = "Recalling notes"

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler = object : ToolHandler {
    override suspend fun handle(): Response {
      // The storage folder is known only through the invocation context, so without one the tool
      // answers with an error.
      val invocation = context.invocationContext
        ?: return Response.error("no agent session to recall from", Response.ToolExecutionStatus.ERROR_OCCURRED)
      val folder = (if (useRootSession) invocation.rootSessionStorage else invocation.sessionStorage).root
      // A missing file, or one that does not parse as a JSON object, adds no lines. Lines come
      // file by file in the order of fileNames, and each file's lines are sorted by title.
      val notes = fileNames.flatMap { MemoryTools(fallback = folder.resolve(it)).peekAsPrompt() }
      // For example, notes "a: x" and "b: y" give "a: x\nb: y". When no file has any notes, the
      // fixed text replaces the empty reply.
      return Response.success(notes.joinToString("\n").ifEmpty { "Nothing is noted yet." })
    }
  }
}
