package com.android.tools.asfp.ninja

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import org.junit.jupiter.api.io.TempDir

class NinjaIndexMainTest {
  @TempDir lateinit var dir: Path

  private fun write(rel: String, text: String): Path =
    dir.resolve(rel).also { Files.createDirectories(it.parent); Files.writeString(it, text.trimIndent() + "\n") }

  /** Runs NinjaIndexMain.main in a child JVM, since it ends the process on failure. */
  private fun runMain(vararg args: String): Pair<Int, String> {
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    val cmd = listOf(java, "-cp", System.getProperty("java.class.path"), NinjaIndexMain::class.java.name) + args
    val proc = ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start()
    check(proc.waitFor(60, TimeUnit.SECONDS))
    return proc.exitValue() to File(dir.resolve("log").toString()).readText()
  }

  @Test
  fun `indexes a ninja tree and reads it back`() {
    val top = write(
      "out/soong/build.ninja",
      """
      cc = clang
      common = -Wall $
          -Werror
      rule g.cc.cc
        command = ${'$'}cc -DRULE -c ${'$'}in -o ${'$'}out

      build out/soong/.intermediates/lib/libfoo/android_arm64/obj/lib/a.o: g.cc.cc lib/a.c
        ccCmd = ${'$'}cc
        cFlags = ${'$'}common -DN=a${'$'}${'$'}b "-DQ=1 2"
      include out/soong/inc.ninja
      build out/soong/.intermediates/lib/libbar/android_x86/obj/lib/b.o: g.cc.cc lib/b.c
        ccCmd = ${'$'}cc
        cFlags = ${'$'}extra
      subninja out/soong/sub.ninja
      """,
    )
    write("out/soong/inc.ninja", "extra = -O2")
    write("out/soong/sub.ninja", "cc = gcc\nbuild out/soong/.intermediates/sub/libsub/v/obj/sub/c.o: g.cc.cc sub/c.c")
    val idx = dir.resolve("out/index.idx")

    assertEquals(0, NinjaIndexMain.run(arrayOf(top.toString(), idx.toString())))

    CompileIndexReader.open(idx).use { reader ->
      assertEquals(listOf("lib/a.c", "lib/b.c", "sub/c.c"), reader.allSources())
      val a = reader.lookup("./lib/a.c").single()
      assertEquals(listOf("libfoo", "android_arm64", "lib"), listOf(a.module, a.variant, a.moduleDir))
      assertEquals(listOf("clang", "-Wall", "-Werror", "-DN=a\$b", "-DQ=1 2"), a.arguments)
      assertEquals(listOf("clang", "-O2"), reader.lookup("lib/b.c").single().arguments)
      // The subninja's own binding and the top file's rule command build the third compile.
      assertEquals(listOf("gcc", "-DRULE"), reader.lookup("sub/c.c").single().arguments)
      assertEquals(3, reader.readTrackedFiles().size)
    }
  }

  @Test
  fun `no arguments prints usage and exits 2`() {
    val (code, out) = runMain()
    assertEquals(2, code)
    assertContains(out, "Usage: NinjaIndexMain")
  }

  @Test
  fun `missing ninja file fails`() {
    val missing = dir.resolve("nope/build.ninja").toString()
    val (code, out) = runMain(missing, dir.resolve("x.idx").toString())
    assertNotEquals(0, code)
    assertContains(out, "NoSuchFileException")
    assertContains(out, missing)
  }
}
