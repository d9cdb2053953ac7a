/*
 * Builds a two-entry documentation zip in a temporary folder, points the knowledge-base base URL
 * property at that folder, and runs the search and lookup handlers directly against a new
 * KbIndexerServiceImpl. The tools from RagToolsProvider are only checked for their names. Both
 * system properties are set before the service is constructed.
 */
package com.google.aiplugin.rag.doc

import com.google.aiplugin.rag.RagToolsProvider
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/**
 * The Android documentation tools over the knowledge base fetched from a documentation zip (here a file: URL): the
 * search finds an article by its words, best title match first, and the lookup reads articles by their relative URL.
 */
class KbToolsTest {
  @Test
  fun `the docs search finds articles by their words and the lookup reads them by relative URL`() = runBlocking {
    val source = Files.createTempDirectory("kb")
    ZipOutputStream(Files.newOutputStream(source.resolve("dac_kb.zip"))).use { zip ->
      zip.putNextEntry(ZipEntry("develop/ui/compose/animation.md"))
      zip.write("# Animations in Compose\nkeywords: animation, Compose\n\nAnimate values with animate*AsState.\n".toByteArray())
      zip.putNextEntry(ZipEntry("training/testing/fundamentals.md"))
      zip.write("# Testing fundamentals\n\nWrite local and instrumented tests; animations can be turned off.\n".toByteArray())
    }
    // The base URL is the folder holding dac_kb.zip, written as a file: URI.
    System.setProperty("gemini.kb.base.url", source.toUri().toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val service = KbIndexerServiceImpl()
    val tools = RagToolsProvider().getTools()
    val search = tools.filterIsInstance<KbSearchTool>().single()
    val lookup = tools.filterIsInstance<KbArticleLookupTool>().single()

    val found = KbSearchTool.Handler(service, KbSearchTool.Args("Compose animations")).handle()
    // The first index must be non-negative and below the second, so the animation article is
    // present and ranked ahead of the testing article, which also mentions animations but not in
    // its title.
    assertTrue(found.text().indexOf("develop/ui/compose/animation") in 0 until found.text().indexOf("training/testing"), found.text())
    // The markdown's keywords line comes back as a JSON array in the search result.
    assertTrue("\"keywords\":[\"animation\",\"Compose\"]" in found.text(), found.text())

    // One lookup takes several relative URLs without the .md suffix; an unknown one adds a
    // not-found note instead of failing the whole call.
    val read = KbArticleLookupTool.Handler(service, KbArticleLookupTool.Args(listOf("training/testing/fundamentals", "nowhere"))).handle()
    assertTrue("Write local and instrumented tests" in read.text() && "No article found at nowhere" in read.text(), read.text())
    assertEquals("search_android_docs", search.name)
    assertEquals("fetch_android_docs", lookup.name)
  }
}
