/*
 * Runs the checkout's `m nothing` through TestCheckout, then reads what it wrote.
 * BuildArtifactMergedModuleInfo is built from the build top and the product out folder and answers
 * module, path and dependency queries. SoongGraphLoader loads the module graph from the build top
 * alone. Each test creates its own checkout, so an edited Android.bp or a deleted graph file never
 * reaches another test. The missing-file case shows that the reader loads the graph files when it
 * is constructed, not when it is first queried.
 */
package com.android.tools.asfp.soong

import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.config.OtherLanguage
import com.android.tools.asfp.soong.graph.SoongGraphLoader
import com.android.tools.asfp.soong.graph.SoongModuleId
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The checkout's `m` writes module-info.json and the Soong graph; the sync's readers map them to modules and dependencies. */
class BuildArtifactMergedModuleInfoTest {
  /**
   * Given as m's environment in the first two tests only; the third test runs m without it and
   * still expects the C/C++ graph file to exist.
   */
  private val collectDeps = mapOf("SOONG_COLLECT_JAVA_DEPS" to "true", "SOONG_COLLECT_CC_DEPS" to "true")

  /**
   * Every reader here gets this same product folder next to the build top.
   */
  private fun productOut(top: Path) = top.resolve("out/target/product/aosp_test")

  @Test
  fun `module info and java deps map to modules and their dependency`() {
    val top = TestCheckout.create()
    val (code, output) = TestCheckout.m(top, "nothing", env = collectDeps)
    assertEquals(0, code, output)

    val merged = BuildArtifactMergedModuleInfo(top, productOut(top))
    assertEquals(setOf("Hello", "greeting-lib"), merged.moduleInfo.keys)
    assertEquals(setOf("greeting-lib"), merged.dependenciesFor("Hello"))
    assertEquals(Path.of("packages/apps/Hello"), merged.pathFor("Hello"))
    assertEquals(setOf("Hello"), merged.modulesInPath(Path.of("packages/apps")))
    assertEquals(
      mapOf("Hello" to setOf("greeting-lib"), "greeting-lib" to emptySet()),
      merged.transitiveClosure(setOf("Hello"), listOf(OtherLanguage.CPP), emptyList(), emptyList()),
    )
    // With packages in the path argument the closure comes back empty, even though Hello is asked
    // for by name, because Hello lives under packages/.
    assertEquals(emptyMap(), merged.transitiveClosure(setOf("Hello"), emptyList(), listOf(Path.of("packages")), emptyList()))

    val graph = SoongGraphLoader.load(top)
    val hello = graph.module(SoongModuleId("Hello"))!!
    // The graph records the same Hello to greeting-lib edge as module-info and the Java deps.
    assertTrue(hello.deps.any { it.target == SoongModuleId("greeting-lib") }, hello.deps.toString())
  }

  @Test
  fun `an edited Android bp changes what m writes`() {
    val top = TestCheckout.create()
    Files.writeString(
      top.resolve("frameworks/libs/greeting/Android.bp"),
      "java_library {\n    name: \"greeting-lib\",\n    srcs: [\"src/**/*.java\"],\n}\njava_library {\n    name: \"extra-lib\",\n    srcs: [],\n}\n",
    )
    assertEquals(0, TestCheckout.m(top, "nothing", env = collectDeps).first)
    // A fresh m after the edit is needed; the reader sees only what m wrote, not the Android.bp
    // text.
    assertTrue("extra-lib" in BuildArtifactMergedModuleInfo(top, productOut(top)).moduleInfo)
  }

  @Test
  fun `missing graph files are reported`() {
    val top = TestCheckout.create()
    assertEquals(0, TestCheckout.m(top, "nothing").first)
    // A tree whose build wrote no C/C++ graph.
    Files.delete(top.resolve("out/soong/module_bp_cc_deps.json"))
    // Construction itself throws BpDepsNotFoundException rather than producing a reader with no
    // C/C++ dependencies.
    assertFailsWith<BpDepsNotFoundException> { BuildArtifactMergedModuleInfo(top, productOut(top)) }
  }
}
