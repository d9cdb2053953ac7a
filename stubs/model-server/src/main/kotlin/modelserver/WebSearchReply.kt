// Stand-in for the Gemini API's web search (a request whose tools hold `google_search`): the "web" is a folder of
// pages on this machine (-Dmodel.server.web.dir, .html, .md and .txt files); the answer lists the pages holding the
// most of the query's words, each with its title, address and the first line that holds a word.
package modelserver

import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText

object WebSearchReply {
  /** Whether the Gemini [request] asks for web search. */
  fun asked(request: JsonObject) = request.getAsJsonArray("tools")?.any { it.asJsonObject.has("google_search") } == true

  /** The answer to the last user message of [chatRequest] (its first line, after a colon, is the query), from [web]. */
  fun of(chatRequest: JsonObject, web: Path?): ChatReply.Text {
    val last = chatRequest.getAsJsonArray("messages").last { it.asJsonObject.get("role").asString == "user" }
    val query = last.asJsonObject.get("content").asString.lineSequence().first().substringAfter(':').trim()
    val words = Regex("\\w{2,}").findAll(query.lowercase()).map { it.value }.toSet()
    val pages = if (web == null || !Files.isDirectory(web)) emptyList()
      else Files.walk(web).use { all -> all.filter { it.isRegularFile() && it.extension in setOf("html", "md", "txt") }.toList() }
    val found = pages.map { it to it.readText() }
      .map { (page, text) -> Triple(page, text, words.sumOf { word -> Regex("\\b${Regex.escape(word)}\\b").findAll(text.lowercase()).count() }) }
      .filter { it.third > 0 }.sortedByDescending { it.third }.take(5)
    if (found.isEmpty()) return ChatReply.Text("No web pages found for \"$query\".")
    return ChatReply.Text(found.withIndex().joinToString("\n", "Web results for \"$query\":\n") { (i, hit) ->
      val (page, text) = hit
      val title = Regex("<title>(.*?)</title>").find(text)?.groupValues?.get(1) ?: text.lineSequence().first().trimStart('#', ' ')
      val line = text.lineSequence().map { it.replace(Regex("<[^>]+>"), "").trim() }
        .firstOrNull { l -> words.any { it in l.lowercase() } && l != title }.orEmpty()
      "${i + 1}. $title (${page.toUri()})\n   $line"
    })
  }
}
