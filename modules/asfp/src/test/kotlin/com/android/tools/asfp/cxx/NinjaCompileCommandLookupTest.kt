/*
 * Builds the compile index from a one-rule ninja file with AsfpNinjaIndexBuilder.ensureFresh and
 * looks a source up through the snapshot's reader. CompileCommandResolver then turns the returned
 * row into a native compile command. A second ensureFresh call, given the first snapshot, must not
 * rebuild.
 */
package com.android.tools.asfp.cxx

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A file's compile command is looked up in the ninja index that the helper JVM (NinjaIndexMain) builds. */
class NinjaCompileCommandLookupTest {
  @TempDir lateinit var top: Path

  @Test
  fun `the index built from the checkout's ninja file gives a source its compile command`() {
    top.resolve("out/soong").createDirectories().resolve("build.aosp_test.ninja").writeText(
      """
      cc = /usr/bin/clang++
      rule g.cc.cc
        command = ${'$'}cc -DFROM_NINJA -Iframeworks/native/include -c ${'$'}in -o ${'$'}out
      build out/soong/.intermediates/frameworks/native/libfoo/android_arm64/obj/frameworks/native/foo.o: g.cc.cc frameworks/native/foo.cpp
      """.trimIndent() + "\n"
    )
    // ensureFresh writes the index to this file under the checkout's out folder.
    val indexPath = top.resolve("out/asfp/compile.idx")

    // current = null means no earlier snapshot exists, so a build is expected and rebuilt is true.
    val built = runBlocking { AsfpNinjaIndexBuilder.ensureFresh(top, "aosp_test", indexPath, current = null) }
    assertTrue(built.rebuilt)
    // Lookups use the path relative to the checkout root; single() demands exactly one row for the
    // source.
    val row = built.snapshot.reader.lookup("frameworks/native/foo.cpp").single()
    // The checkout root is passed so the row's relative source path resolves to the absolute file
    // checked next.
    val command = CompileCommandResolver.toNativeCompileCommand(top, row)
    assertEquals(top.resolve("frameworks/native/foo.cpp").toFile(), command.sourceFile)
    assertEquals("/usr/bin/clang++", command.compiler.path)
    // The -I include path is kept relative, exactly as written in the ninja command.
    assertTrue("-DFROM_NINJA" in command.flags && "-Iframeworks/native/include" in command.flags, "${command.flags}")
    // A file the ninja graph does not compile has no command.
    assertEquals(emptyList(), built.snapshot.reader.lookup("frameworks/native/other.cpp"))
    // The fresh index is reused, not rebuilt.
    assertTrue(!runBlocking { AsfpNinjaIndexBuilder.ensureFresh(top, "aosp_test", indexPath, built.snapshot) }.rebuilt)
  }
}
