// Stand-in for a language model's answer: computed from the chat request by a fixed rule, never a fixed text.
package modelserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader

/** What the stand-in model answers: a text, or a call of one of the offered tools. */
sealed class ChatReply {
  data class Text(val text: String) : ChatReply()

  data class ToolCall(val name: String, val arguments: String) : ChatReply()

  companion object {
    /**
     * The rule:
     * - the request offers tools and the last user message asks for `@Preview` functions: [PreviewReply]'s next step;
     * - the last message is a tool's result: a text quoting that result;
     * - the request offers tools and the last user message names one of them followed by a JSON object: a call of
     *   that tool with that object as its arguments;
     * - the last user message asks for a next-edit prediction: [NextEditReply]'s answer;
     * - the last user message asks to document a declaration: [DocReply]'s answer;
     * - the last user message asks test scenarios for methods: [TestScenarioReply]'s answer;
     * - the last user message is code with one `<caret>` in it: [CompletionReply]'s answer;
     * - the last user message asks to explain a fenced code block (`Explain this code:` and the block, as the editor's
     *   Explain Code action sends it): that code, shown back in a block of its language;
     * - otherwise: a text echoing the last user message in capitals, with the number of messages received and how
     *   many of them are the user's.
     */
    fun of(request: JsonObject): ChatReply {
      val messages = request.getAsJsonArray("messages")?.map { it.asJsonObject } ?: emptyList()
      val count = messages.size
      val last = messages.lastOrNull()
      if (request.has("tools") && last != null) PreviewReply.next(messages)?.let { return it }
      if (last != null && role(last) == "tool") {
        return Text("The tool returned: ${text(last).take(2000)}\n\n($count messages received.)")
      }
      val userMessages = messages.filter { role(it) == "user" }
      val lastUser = userMessages.lastOrNull()?.let { text(it) } ?: ""
      if (last != null && role(last) == "user") toolCall(request, lastUser)?.let { return it }
      if (NextEditReply.isNextEditPrompt(lastUser)) return Text(NextEditReply.answer(lastUser))
      DocReply.nameToDocument(lastUser)?.let { return Text(DocReply.answer(lastUser, it)) }
      TestScenarioReply.methodsToTest(lastUser)?.let { return Text(TestScenarioReply.answer(lastUser, it)) }
      if (CompletionReply.isCompletionPrompt(lastUser)) return Text(CompletionReply.answer(lastUser))
      CODE_BLOCK.matchEntire(lastUser.trim())?.let { m ->
        return Text("($count messages received.) This is the code:\n```${m.groupValues[1]}\n${m.groupValues[2].trim('\n')}\n```\n")
      }
      return Text(
        "You said: \"${lastUser.trim().uppercase()}\"\n\n" +
          "($count messages received, ${userMessages.size} of them from you.)"
      )
    }

    private val CODE_BLOCK = Regex("""Explain this code:\s*```(\w*)\n((?:(?!```)[\s\S])*?)\n```""")

    private fun role(message: JsonObject) = message.get("role")?.takeIf { it.isJsonPrimitive }?.asString

    /** A message's text: its content string, or its text parts joined. */
    fun text(message: JsonObject): String {
      val content: JsonElement = message.get("content") ?: return ""
      return when {
        content.isJsonPrimitive -> content.asString
        content.isJsonArray ->
          content.asJsonArray.mapNotNull { part -> part.takeIf { it.isJsonObject }?.asJsonObject?.get("text")?.asString }
            .joinToString("\n")
        else -> ""
      }
    }

    /** A call of the offered tool that the message names first with a JSON object after the name. */
    private fun toolCall(request: JsonObject, message: String): ToolCall? {
      val names = request.getAsJsonArray("tools")?.mapNotNull {
        it.asJsonObject.getAsJsonObject("function")?.get("name")?.asString
      } ?: return null
      return names.flatMap { name ->
        Regex("\\b${Regex.escape(name)}\\b").findAll(message).mapNotNull { at ->
          val start = message.indexOf('{', at.range.last + 1).takeIf { it >= 0 } ?: return@mapNotNull null
          val parsed = runCatching { JsonParser.parseReader(JsonReader(StringReader(message.substring(start)))) }.getOrNull()
          if (parsed != null && parsed.isJsonObject) at.range.first to ToolCall(name, parsed.toString()) else null
        }.toList()
      }.minByOrNull { it.first }?.second
    }
  }
}
