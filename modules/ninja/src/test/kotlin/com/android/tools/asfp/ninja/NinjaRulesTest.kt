package com.android.tools.asfp.ninja

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class NinjaRulesTest {
  @TempDir lateinit var dir: Path

  private fun write(rel: String, text: String): Path =
    dir.resolve(rel).also { Files.createDirectories(it.parent); Files.writeString(it, text.trimIndent() + "\n") }

  @Test
  fun `scopes bind, fork on rebinding and expand escapes`() {
    val root = NinjaScope()
    assertSame(root, root.defineOrFork("a", "x"))
    assertSame(root, root.defineOrFork("b", "\$a.\${a}\$a-"))
    // '-' is part of a simple name, so `$a-` reads the unbound name `a-`.
    assertEquals("x.x", root["b"])
    assertEquals("", root["unbound"])
    // Rebinding forks, and the new value reads the old one; the earlier scope keeps its own.
    val forked = root.defineOrFork("a", "\$a y")
    assertNotSame(root, forked)
    assertEquals("x y", forked["a"])
    assertEquals("x", root["a"])
    assertEquals("x.x", forked["b"])
    // A name bound only in an ancestor is rebound in a fork too, leaving the child as it was.
    val child = NinjaScope(root)
    val childFork = child.defineOrFork("a", "z")
    assertNotSame(child, childFork)
    assertEquals("x", child["a"])
    assertEquals("z", childFork["a"])
    // Build-level bindings win over the scope, and their values expand in the scope.
    assertEquals("Lx x.x", root.expand("\$a \$b", mapOf("a" to "L\$a")))
    assertEquals("a\$b c:d e \${open", NinjaScopes.expand("a\$\$b\$ c\$:d \$\n    e \${open", root))
  }

  @Test
  fun `include shares the scope and subninja gets a child scope`() {
    val top = write(
      "build.ninja",
      """
      cc = clang
      inc = inc.ninja
      f = -f0

      build .intermediates/d/m1/v/obj/a${'$'}:1.o: g.cc.cc a.c
        ccCmd = ${'$'}cc
        cFlags = ${'$'}f

      f = -f1

      build .intermediates/d/m2/v/obj/b.o: g.cc.cc b.c
        ccCmd = ${'$'}cc
        cFlags = ${'$'}f

      include ${'$'}inc

      build .intermediates/d/m3/v/obj/c.o: g.cc.cc c.c
        ccCmd = ${'$'}cc
        cFlags = ${'$'}f ${'$'}s

      subninja sub.ninja
      """,
    )
    write("inc.ninja", "cc = gcc\nf = -finc")
    write("sub.ninja", "cc = subcc\ns = -fsub\nbuild .intermediates/d/m4/v/obj/d.o: g.cc.cc d.c\n  ccCmd = \$cc\n  cFlags = \$f \$s")
    // Bindings made by the include reach only the statements after it; the subninja's stay inside.
    val expected = listOf(
      "a.c clang [-f0] .intermediates/d/m1/v/obj/a:1.o",
      "b.c clang [-f1] .intermediates/d/m2/v/obj/b.o",
      "c.c gcc [-finc] .intermediates/d/m3/v/obj/c.o",
      "d.c subcc [-finc, -fsub] .intermediates/d/m4/v/obj/d.o",
    )
    // One chunk, then chunks cut at every blank line, parsed in parallel and linked afterwards.
    for (chunkSize in listOf(1L shl 20, 16L)) {
      val parsed = ParallelNinjaReader.read(top, dir, 4, chunkSize, NinjaRuleFilter.SOONG_DEFAULT, { false }, true)
      assertEquals(expected, parsed.compiles.map { "${it.source} ${it.compiler} ${it.flags} ${it.output}" }, "chunk $chunkSize")
      assertEquals(setOf("build.ninja", "inc.ninja", "sub.ninja"), parsed.trackedFiles.map { it.fileName.toString() }.toSet())
    }
  }

  @Test
  fun `an include read from an included file in a later chunk adds its statements`() {
    val top = write("build.ninja", "inner = inner.ninja\n\ninclude outer.ninja")
    write("outer.ninja", "include \$inner")
    write("inner.ninja", "build .intermediates/d/m1/v/obj/a.o: g.cc.cc a.c\n  ccCmd = clang\n  cFlags = -Wall")
    val parsed = ParallelNinjaReader.read(top, dir, 4, 16L, NinjaRuleFilter.SOONG_DEFAULT, { false }, true)
    assertEquals(listOf("a.c clang [-Wall]"), parsed.compiles.map { "${it.source} ${it.compiler} ${it.flags}" })
  }

  @Test
  fun `a rule's command keeps the flag after -o when outputs are not kept`() {
    val top = write("build.ninja", "rule g.cc.cc\n  command = clang -c \$in -o \$out -Wall\nbuild .intermediates/d/m1/v/obj/a.o: g.cc.cc a.c")
    val parsed = ParallelNinjaReader.read(top, dir, 1, 1L shl 20, NinjaRuleFilter.SOONG_DEFAULT, { false }, false)
    assertEquals(listOf("clang [-Wall]"), parsed.compiles.map { "${it.compiler} ${it.flags}" })
  }

  @Test
  fun `shell tokenizer handles quotes, escapes and response files`() {
    assertEquals(
      listOf("cc", "a b", "c \"d\" \\n", "e f", "", "g\\"),
      ShellTokenizer.tokenize("cc 'a b'  \"c \\\"d\\\" \\n\" e\\ f '' g\\"),
    )
    write("raw/x.rsp", "-DA '-DB C'")
    assertEquals(
      listOf("cc", "-DA", "-DB C", "@missing.rsp"),
      ShellTokenizer.tokenizeWithRsp("cc @x.rsp @missing.rsp ''", mapOf("x.rsp" to "raw/x.rsp"), dir),
    )
  }

  @Test
  fun `index is fresh only while every tracked file is unchanged`() {
    val tracked = write("build.ninja", "# tracked")
    val idx = dir.resolve("index.idx")
    val compile = ParsedCompile("a.c", "", "m", "v", "", "", "cc", listOf("-O2"))
    CompileIndexWriter.write(idx, NinjaParseResult(listOf(compile), emptyMap(), listOf(tracked), 0))
    assertTrue(CompileIndexReader.isFresh(idx))
    Files.writeString(tracked, "# tracked, then changed")
    assertFalse(CompileIndexReader.isFresh(idx))
    assertFalse(CompileIndexReader.isFresh(dir.resolve("missing.idx")))
    CompileIndexWriter.write(idx, NinjaParseResult(listOf(compile), emptyMap(), emptyList(), 0))
    assertFalse(CompileIndexReader.isFresh(idx))
  }
}
