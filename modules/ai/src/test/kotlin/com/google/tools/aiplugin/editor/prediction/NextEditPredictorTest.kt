/*
 * Tests the pieces behind next-edit prediction: line diffs, the diff log reader, the edit history,
 * and the predictor's prompt and answer parsing. A Diff is built from two texts or parsed from
 * unified-diff text, and applying it checks the old lines first. A log is read diff by diff and
 * replayed into EditHistory, whose history the predictor turns into a prompt; here a
 * PredictionModel object records each prompt and returns a fixed answer.
 */
package com.google.tools.aiplugin.editor.prediction

import java.io.BufferedReader
import java.io.StringReader
import java.nio.file.Path
import java.text.ParseException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class NextEditPredictorTest {
  @Test
  fun `a diff built from two texts applies to the first and prints as unified diff`() {
    val before = "a\nb\nc\n"
    val after = "a\nx\ny\nc\n"
    val diff = Diff.calculateDiff(before, after)
    assertEquals(after, diff.apply(before))
    assertEquals("@@ -2,1 +2,2 @@\n-b\n+x\n+y", diff.toString())
    assertEquals(after, Diff.parseDiff(diff.toString()).apply(before))
    // The second line is z, not the b the diff removes, so applying throws.
    assertFailsWith<IllegalStateException> { diff.apply("a\nz\nc\n") }
    assertEquals(4, diff.mapOldToNew(3))
  }

  @Test
  fun `a diff log is read diff by diff and replayed into the edit history`() {
    // The removed line starting with "--- " sits inside a hunk whose header counts one removed and
    // one added line, so the reader has to take it as content rather than as the next file header.
    val log = """
      --- null 1
      +++ /src/A.kt 1
      @@ -0,0 +1,2 @@
      +fun a() = foo(1)
      +fun b() = foo(2)
      --- /src/A.kt 1
      +++ /src/A.kt 2
      @@ -1,1 +1,1 @@
      --- removed line that looks like a header
      +fun a() = bar(1)
    """.trimIndent()
    val reader = DiffReader(BufferedReader(StringReader(log)))
    val create = reader.readDiff()!!
    // A newly created file has the literal path null on its old side.
    assertEquals("null", create.oldFile!!.path)
    val edit = reader.readDiff()!!
    // Once both diffs are read, the reader returns null.
    assertEquals(null, reader.readDiff())
    // The number after the path is read as the stamp.
    assertEquals(2L, edit.newFile!!.stamp)
    // The diff tool writes nine fractional digits.
    assertEquals("2024-01-02T03:04:05.123456789Z", Diff.parseDiff("--- /src/A.kt\t2024-01-02 03:04:05.123456789 +0000").oldFile!!.time.toString())
    assertEquals(listOf(LineType.REMOVED, LineType.ADDED), edit.chunks.single().lines.map { it.type })

    val history = EditHistory()
    // The creation diff applied to empty text rebuilds the two-line file, at stamp 1.
    history.reset(Path.of("/src/A.kt"), create.apply(""), 1)
    assertEquals("fun a() = foo(1)\nfun b() = foo(2)\n", history.history!!.after)
    // Adding the change from the current text records a single edit and moves the stamp to 2.
    history.addChange(DocumentChange(Path.of("/src/A.kt"), history.history!!.after, "fun a() = bar(1)\nfun b() = foo(2)\n", 2))
    assertEquals(1, history.history!!.edits.size)
    assertEquals(2L, history.history!!.stamp)
  }

  @Test
  fun `the answer is split at its markers and the prompt carries the edits and the file`() {
    val prompts = mutableListOf<String>()
    val predictor = NextEditPredictor(object : PredictionModel {
      override suspend fun generate(prompt: String): String {
        prompts += prompt
        return "Rename the other call.\n==== DIFF ====\n@@ -2,1 +2,1 @@\n-fun b() = foo(2)\n+fun b() = bar(2)"
      }
    })
    val history = EditHistory()
    history.reset(Path.of("/src/A.kt"), "fun a() = foo(1)\nfun b() = foo(2)\n", 1)
    history.addChange(DocumentChange(Path.of("/src/A.kt"), "fun a() = foo(1)\nfun b() = foo(2)\n", "fun a() = bar(1)\nfun b() = foo(2)\n", 2))
    val prediction = runBlocking { predictor.predict(history.history!!) }
    // Edits are numbered from Action 0, and the path and stamp in each header are separated by two
    // spaces.
    assertTrue(prompts.single().contains("[Action 0]:\n--- /src/A.kt  1\n+++ /src/A.kt  2\n@@ -1,1 +1,1 @@\n-fun a() = foo(1)\n+fun a() = bar(1)\n"))
    assertTrue(prompts.single().contains("contents of the file \"/src/A.kt\":\nfun a() = bar(1)\nfun b() = foo(2)\n"))
    assertEquals("Rename the other call.", prediction.reason)
    assertEquals("fun a() = bar(1)\nfun b() = bar(2)\n", prediction.diff.apply(history.history!!.after))

    // The NO SUGGESTION marker leaves the diff with no chunks even though a hunk follows.
    assertEquals(emptyList(), predictor.parseDiff("Done already.\n==== NO SUGGESTION ====\n==== DIFF ====\n@@ -1 +1 @@").diff.chunks)
    // Text with no markers throws ParseException.
    assertFailsWith<ParseException> { predictor.parseDiff("no markers here") }
  }
}
