package com.android.altlang.soong.psi

import com.android.altlang.soong.psi.ext.findUpNotNull
import com.android.altlang.soong.psi.ext.getValueExpr
import com.android.altlang.soong.psi.ext.list
import com.android.altlang.soong.psi.ext.nameValue
import com.android.altlang.soong.psi.index.BlueprintModuleSummaryIndex
import com.android.altlang.soong.psi.index.BlueprintModuleTypeIndex
import com.android.altlang.soong.psi.index.BlueprintSrcsFileBasedIndexer
import com.intellij.openapi.project.ProjectManager
import com.intellij.psi.util.PsiTreeUtil
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals

/** Android.bp files of a checkout, read into module definitions and found by module type. */
class BlueprintModuleTypeIndexTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `finds modules by type and reads their properties`() {
    // The text mixes a variable assignment, a concatenated srcs, trailing commas, line and block
    // comments and nested maps, so the parser under the lookups must handle all of them.
    dir.resolve("vendor/car").createDirectories().resolve("Android.bp").writeText(
      """
      // Car services
      common_srcs = ["a.cpp"]
      apex {
          name: "com.android.car.framework",
          srcs: common_srcs + ["b.cpp", "c.cpp",],
          updatable: false, /* not yet */
          min_sdk_version: 34,
      }
      cc_binary { name: "carservice", shared_libs: ["liblog"], cflags: { debug: ["-O0"] }, target: { host: { enabled: false } } }
      """.trimIndent()
    )
    dir.resolve("system/apex").createDirectories().resolve("Android.bp").writeText("apex { name: \"com.android.adbd\" }\n")
    // This module must not appear in the result below, so Android.bp files under out/ are expected
    // to be left out.
    dir.resolve("out/soong").createDirectories().resolve("Android.bp").writeText("apex { name: \"generated\" }\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!

    assertEquals(listOf("com.android.adbd", "com.android.car.framework"), BlueprintModuleTypeIndex.Util.getModuleNamesByType(project, "apex"))

    // Parsed straight from the text with no virtual file; index 1 is the cc_binary because the
    // common_srcs assignment is not a module definition.
    val file = BlueprintFile(project, null, dir.resolve("vendor/car/Android.bp").toFile().readText())
    val binary = file.moduleDefs[1]
    assertEquals("carservice", binary.nameValue)
    assertEquals(listOf("liblog"), binary.map.getValueExpr("shared_libs")!!.list!!.exprList.map { it.unquotedText })
    // From a token inside a module, the module is found upwards.
    val leaf = PsiTreeUtil.getDeepestFirst(binary.map.getValueExpr("cflags")!!)
    assertEquals(binary, leaf.findUpNotNull { it as? BlueprintModuleDef })
    // `common_srcs + ["b.cpp", "c.cpp",]` gives two operands: the variable reference and the list.
    assertEquals(2, (file.moduleDefs[0].map.getValueExpr("srcs") as BlueprintConcatExpr).operands.size)

    val summary = BlueprintModuleSummaryIndex.Util.getSummariesByName(project, "carservice").single().summary
    assertEquals("cc_binary", summary.ruleType)
    assertEquals(listOf("liblog"), summary.sharedLibs)
    // Read through target, host, enabled; host_supported is absent, so it stays null rather than
    // false.
    assertEquals(false, summary.targetHostEnabled)
    assertEquals(null, summary.hostSupported)
    // A source file is found from the `srcs` entry that names it, relative to its Android.bp.
    val ref = BlueprintSrcsFileBasedIndexer.Util.getSourceFileReferences(project, dir.resolve("vendor/car/c.cpp").toString()).single()
    // The match is the "c.cpp" literal inside the concatenation's list, resolved against
    // vendor/car; walking up from it reaches the apex.
    assertEquals("com.android.car.framework", ref.findUpNotNull { it as? BlueprintModuleDef }!!.nameValue)
  }

  @Test
  fun `a double-star glob names a source file directly in its base folder`() {
    dir.resolve("packages/car/tests").createDirectories().resolve("Android.bp").writeText("android_test { name: \"CarTests\", srcs: [\"src/**/*.java\"] }\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!

    val ref = BlueprintSrcsFileBasedIndexer.Util.getSourceFileReferences(project, dir.resolve("packages/car/tests/src/CarTest.java").toString()).single()
    assertEquals("CarTests", ref.findUpNotNull { it as? BlueprintModuleDef }!!.nameValue)
  }
}
