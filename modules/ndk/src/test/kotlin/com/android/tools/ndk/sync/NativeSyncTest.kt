/*
 * Lays out a stub NDK, native sources and a CMake compile database in a temporary directory. It
 * then hands an NDK model that points at that database to NativeDataService, the way Gradle sync
 * would. importApp wires up a project, a fake module and its root model, runs the import, and
 * returns the project and root model. Tests then inspect what the import wrote: the C/C++
 * workspace configurations, each source's compiler settings, and the module's source and excluded
 * folders. The second test checks how repeated compiles of one file with different switches split
 * into configurations.
 */
package com.android.tools.ndk.sync

import com.android.tools.idea.gradle.project.facet.ndk.NativeSourceRootType
import com.android.tools.idea.gradle.project.model.NdkModuleModel
import com.android.tools.idea.gradle.project.model.V2NdkModel
import com.android.tools.idea.gradle.project.model.VariantAbi
import com.android.tools.idea.gradle.project.sync.idea.data.service.AndroidProjectKeys
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Gradle sync's native model, as NativeDataService imports it, fills the C/C++ workspace and the module roots. */
class NativeSyncTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `sync writes the resolve configuration of each compile`() {
    val root = dir.toFile()
    val ndk = File(root, "ndk").apply { mkdirs() }
    // A `source.properties` file sits at the NDK root next to the toolchain tree.
    File(ndk, "source.properties").writeText("Pkg.Desc = Android NDK\nPkg.Revision = 26.1.10909125\n")
    // A stub executable script stands at the compiler path the commands name; the C++ driver is
    // the same path with `++` appended in the commands.
    val clang = File(ndk, "toolchains/llvm/prebuilt/linux-x86_64/bin/clang").apply { parentFile.mkdirs(); writeText("#!/bin/sh\n"); setExecutable(true) }
    val cpp = File(root, "app/src/main/cpp").apply { mkdirs() }
    File(cpp, "include").mkdirs()
    File(cpp, "native-lib.cpp").writeText("int f() { return 1; }\n")
    File(cpp, "util.c").writeText("int g(void) { return 2; }\n")
    // The upper-case `.C` extension is expected to be read as C++ below.
    File(cpp, "shape.C").writeText("int h() { return 3; }\n")
    val cxx = File(root, "app/.cxx/Debug/arm64-v8a").apply { mkdirs() }
    // Every compile shares these switches, so the -I folder and the define apply to all three
    // sources.
    val flags = "-target aarch64-none-linux-android24 -I$cpp/include -DLEVEL=2"
    val commands = File(cxx, "compile_commands.json")
    // `util.c` is compiled with the plain driver and `-x c`, the other two with the `++` driver.
    commands.writeText(
      """
      [
        {"directory": "$cxx", "command": "$clang++ $flags -o CMakeFiles/lib.dir/native-lib.cpp.o -c $cpp/native-lib.cpp", "file": "$cpp/native-lib.cpp"},
        {"directory": "$cxx", "command": "$clang $flags -x c -o CMakeFiles/lib.dir/util.c.o -c $cpp/util.c", "file": "$cpp/util.c"},
        {"directory": "$cxx", "command": "$clang++ $flags -o CMakeFiles/lib.dir/shape.C.o -c $cpp/shape.C", "file": "$cpp/shape.C"}
      ]
      """.trimIndent()
    )
    val (project, rootModel) = importApp(root, commands)

    // All three compiles share one switch set, so they are expected in a single configuration
    // named from module, build type and ABI.
    val configuration = OCWorkspace.getInstance(project).configurations.single()
    assertEquals("app | debug | arm64-v8a", configuration.uniqueId)
    // Keys by file name, which works here because the three names differ; getValue throws for a
    // missing one.
    val bySource = configuration.sources.associate { it.name to configuration.getCompilerSettings(it)!! }
    assertEquals(CLanguageKind.CPP, bySource.getValue("native-lib.cpp").languageKind)
    assertEquals(CLanguageKind.C, bySource.getValue("util.c").languageKind)
    assertEquals(CLanguageKind.CPP, bySource.getValue("shape.C").languageKind)
    // The build-only arguments (-o, -c, the source) are gone; those that change the parse stay.
    assertEquals(
      listOf("-target", "aarch64-none-linux-android24", "-I$cpp/include", "-DLEVEL=2"),
      bySource.getValue("native-lib.cpp").compilerSwitches!!.getList(CidrCompilerSwitches.Format.RAW),
    )
    // The -I switch is also expected to surface as a header search path.
    assertEquals(listOf(File(cpp, "include").path), bySource.getValue("util.c").headersSearchPaths.map { it.path })
    val sourceRoots = rootModel.contentEntries.flatMap { it.getSourceFolders(NativeSourceRootType) }.map { it.file!!.path }
    // The sources and the build file merge into the module folder.
    assertEquals(listOf(File(root, "app").path), sourceRoots)
    // The CMake output folder under the module is expected to be excluded from the module's
    // content.
    assertTrue(rootModel.contentEntries.flatMap { it.excludeFolders.toList() }.any { it.url.endsWith("/app/.cxx") })
  }

  @Test
  fun `a file compiled again with its first switches stays in the first configuration`() {
    val root = dir.toFile()
    val clang = File(root, "ndk/toolchains/llvm/prebuilt/linux-x86_64/bin/clang").apply { parentFile.mkdirs(); writeText("#!/bin/sh\n"); setExecutable(true) }
    File(root, "ndk/source.properties").writeText("Pkg.Desc = Android NDK\nPkg.Revision = 26.1.10909125\n")
    val cpp = File(root, "app/src/main/cpp").apply { mkdirs() }
    File(cpp, "native-lib.cpp").writeText("int f() { return 1; }\n")
    val cxx = File(root, "app/.cxx/Debug/arm64-v8a").apply { mkdirs() }
    val commands = File(cxx, "compile_commands.json")
    // Switches A, then B, then A again for the same file.
    commands.writeText(listOf("-DA", "-DB", "-DA").joinToString(",\n", "[\n", "\n]") { flag ->
      """{"directory": "$cxx", "command": "$clang++ -target aarch64-none-linux-android24 $flag -c $cpp/native-lib.cpp", "file": "$cpp/native-lib.cpp"}"""
    })
    // Only the project is needed here, so the pair's root model is left unbound.
    val (project) = importApp(root, commands)

    // Maps each configuration to the last switch of each of its sources; with the build-only
    // arguments dropped, that last switch is the -D flag.
    val switches = OCWorkspace.getInstance(project).configurations.associate { configuration ->
      configuration.uniqueId to configuration.sources.map { configuration.getCompilerSettings(it)!!.compilerSwitches!!.getList(CidrCompilerSwitches.Format.RAW).last() }
    }
    // The repeated -DA compile joins the first configuration rather than creating a third, and the
    // -DB compile gets its own configuration with a `(2)` suffix.
    assertEquals(mapOf("app | debug | arm64-v8a" to listOf("-DA"), "app | debug | arm64-v8a (2)" to listOf("-DB")), switches)
  }

  /** Imports module app's debug arm64-v8a model, whose compile database is [commands], as Gradle sync does. */
  private fun importApp(root: File, commands: File): Pair<Project, ModifiableRootModel> {
    val project = ProjectManager.getInstance().loadAndOpenProject(root.path)!!
    // A minimal module named `app`, bound to the opened project; the import reaches it through the
    // provider below.
    val module = object : Module {
      override val name = "app"
      override val project = project
    }
    val rootModel = ModifiableRootModel(module)
    // Resolves only the name `app`, hands out the one root model for any module, and reports no
    // existing source roots.
    val models = object : IdeModifiableModelsProvider {
      override fun findIdeModule(ideModuleName: String) = module.takeIf { ideModuleName == "app" }
      override fun getModifiableRootModel(module: Module) = rootModel
      override fun getSourceRoots(module: Module) = emptyArray<VirtualFile>()
    }
    val debugArm64 = VariantAbi("debug", "arm64-v8a")
    // Module name, module folder, the CMakeLists build file, and the debug arm64-v8a compile
    // database, with that variant and ABI selected.
    val model = NdkModuleModel(
      "app", File(root, "app"),
      V2NdkModel(listOf(File(root, "app/CMakeLists.txt")), mapOf(debugArm64 to V2NdkModel.NativeAbi(commands))),
      debugArm64,
    )
    // A single NDK_MODEL node with no parent is imported, with no project data, and the module and
    // root model come from `models`.
    NativeDataService().importData(mutableListOf(DataNode(AndroidProjectKeys.NDK_MODEL, model, null)), null, project, models)
    return project to rootModel
  }
}
