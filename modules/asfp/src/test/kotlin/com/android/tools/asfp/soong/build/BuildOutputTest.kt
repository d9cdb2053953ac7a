/*
 * Breaks Greeting.java so that m fails, then passes its output to ErrorLineCollector in small
 * pieces and checks what text() keeps. A passing build must leave text() null. The task result's
 * JSON is compared as one fixed string.
 */
package com.android.tools.asfp.soong.build

import com.android.tools.asfp.TestCheckout
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The rules that turn m's output into a task result: the error blocks kept, and the result's JSON. */
class BuildOutputTest {
  @Test
  fun `a failing build's compiler errors are collected, its progress lines are not`() {
    val top = TestCheckout.create()
    val source = top.resolve("frameworks/libs/greeting/src/com/example/greeting/Greeting.java")
    // Puts an undefined name into Greeting's return so that javac reports "cannot find symbol".
    Files.writeString(source, Files.readString(source).replace("return \"Hello, \"", "return missing + \"Hello, \""))
    val (code, output) = TestCheckout.m(top, "Hello")
    assertNotEquals(0, code, output)

    val collector = ErrorLineCollector()
    // Seven-character chunks cut lines in the middle, so the collector has to join partial lines
    // across accept calls before it judges them.
    output.chunked(7).forEachIndexed { i, chunk -> collector.accept(chunk, stderr = false) }
    val errors = collector.text()!!
    assertTrue(errors.startsWith("frameworks/libs/greeting/src/com/example/greeting/Greeting.java:"), errors)
    assertTrue("error: cannot find symbol" in errors, errors)
    assertTrue("symbol:" in errors, errors)
    // Percentage progress lines and #### banners are dropped even though they sit in the same
    // stream as the errors.
    assertTrue("%" !in errors && "####" !in errors, errors)
  }

  @Test
  fun `a successful build yields no errors`() {
    val (code, output) = TestCheckout.m(TestCheckout.create(), "Hello")
    assertEquals(0, code, output)
    assertTrue("#### build completed successfully" in output, output)
    // When nothing is kept the result is null, not an empty string.
    assertNull(ErrorLineCollector().apply { accept(output, stderr = false) }.text())
  }

  @Test
  fun `results are written with the status message`() {
    assertEquals(
      """{"type":"BUILD","status":"Task failed to complete","error":"x.java:1: error: y"}""",
      SoongTaskResult(TaskType.BUILD, TaskStatus.FAILED, "x.java:1: error: y").toJson(),
    )
  }
}
