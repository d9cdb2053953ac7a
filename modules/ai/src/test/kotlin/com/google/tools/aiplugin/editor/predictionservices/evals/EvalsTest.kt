package com.google.tools.aiplugin.editor.predictionservices.evals

import com.android.studio.ml.experimental.GeminiModels
import com.intellij.openapi.util.Disposer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.assertTrue
import modelserver.ModelServer
import org.junit.jupiter.api.Test

/** The next-edit evaluations over a diff log, against the model stand-in's Gemini API. */
class EvalsTest {
  private fun printed(block: () -> Unit): String {
    val out = ByteArrayOutputStream()
    val old = System.out
    System.setOut(PrintStream(out, true))
    try { block() } finally { System.setOut(old) }
    return out.toString()
  }

  @Test
  fun `evals on a diff log print the match counts`() {
    ModelServer(port = 0, chunkDelayMillis = 0).use { server ->
      System.setProperty("gemini.api.base.url", "http://localhost:${server.port}/v1beta")
      // A file of three lines; each edit renames foo to bar on one line, so each prediction (the last edit repeated
      // on the next line still holding foo) is the next edit, until none is left.
      val log = Files.createTempFile("evals", ".diff")
      log.writeText(
        "--- null 1\n+++ /src/A.kt 1\n@@ -0,0 +1,3 @@\n+fun a() = foo(1)\n+fun b() = foo(2)\n+fun c() = foo(3)\n" +
          (1..3).joinToString("") { "--- /src/A.kt $it\n+++ /src/A.kt ${it + 1}\n@@ -$it,1 +$it,1 @@\n-fun ${'a' + it - 1}() = foo($it)\n+fun ${'a' + it - 1}() = bar($it)\n" }
      )
      val evals = Evals("local-key")
      val report = try {
        printed { evals.runEvals(GeminiModels.GEMINI_2_5_FLASH_LITE, log.toString(), predictionLookahead = 10, runsPerEval = 1) }
      } finally {
        Disposer.dispose(evals.disposable)
      }
      assertTrue("Edits evaluated: 3" in report, report)
      assertTrue("Edit #2 model errors: 0, diff errors: 0, acceptance rate: 0" in report, report)
      assertTrue("Lines accepted: 4 / 4" in report, report)
    }
  }

  @Test
  fun `without a file it prints its usage`() {
    val report = printed { Evals.main(arrayOf("--gemini_key=local-key")) }
    assertTrue(report.startsWith("java.lang.RuntimeException: No valid path specified.\nUsage:"), report)
  }
}
