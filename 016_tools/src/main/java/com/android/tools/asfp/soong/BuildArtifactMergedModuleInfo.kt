/*
 * Builds a per-module index of an Android source tree by merging the module-info.json from the
 * product output directory with Soong's Java and C/C++ dependency JSON files. All parsing and
 * merging happen in the constructor. Module-info entries are filtered first, then combined with
 * Java dependency records, then topped up with Java modules that have no dependency record. C/C++
 * entries come from modules found in both module-info and the cc dependency file. The constructor
 * also resolves the clang C and C++ files named in the cc dependency file and records when each
 * input file was last modified.
 */
package com.android.tools.asfp.soong

import com.android.tools.asfp.sync.SoongBuildArtifactsLastModified
import java.io.File
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.extension

@Suppress("UnstableApiUsage")
class BuildArtifactMergedModuleInfo(androidBuildTop: Path, androidProductOut: Path) :
  MergedModuleInfo<LanguageAwareModuleInfo> {
  override val moduleInfo: Map<String, LanguageAwareModuleInfo>
  override val clangCFile: File
  override val clangCppFile: File

  override val sourceRootsProvider = LanguageAwareSourceRootsProvider(androidBuildTop)
  /**
   * Computed before the existence check in init, so a missing file gives a timestamp of 0
   * (File.lastModified returns 0L) instead of failing here.
   */
  override val soongBuildArtifactsLastModified =
    SoongBuildArtifactsLastModified(
      androidProductOut.resolve("module-info.json").toFile().lastModified(),
      androidBuildTop.resolve("out/soong/module_bp_java_deps.json").toFile().lastModified(),
      androidBuildTop.resolve("out/soong/module_bp_cc_deps.json").toFile().lastModified(),
    )

  init {
    // parse the module-info.json
    val soongModuleInfo: Map<String, SoongModuleInfo> =
      SoongModuleInfo.parseModuleInfo(androidProductOut.resolve("module-info.json"))
        .filterNot { (name) -> name in EXCLUDED_MODULES }
        .filterNot { (_, data) -> EXCLUDED_PATHS.any { data.path.startsWith(it) } }

    // get the java and cc deps files
    val bpJavaDepsFile = androidBuildTop.resolve("out/soong/module_bp_java_deps.json")
    val bpCcDepsFile = androidBuildTop.resolve("out/soong/module_bp_cc_deps.json")

    // Both dependency files are required, and the constructor throws if either is missing.
    // module-info.json is parsed just above, before this check.
    if (!bpJavaDepsFile.exists() || !bpCcDepsFile.exists()) {
      throw BpDepsNotFoundException()
    }

    val bpJavaDeps: Map<String, JavaModuleRecord> =
      parseJdeps(bpJavaDepsFile)
        .filterNot { (name) -> name in EXCLUDED_MODULES }
        .filterNot { (_, data) -> EXCLUDED_PATHS.any { data.path?.startsWith(it) == true } }

    // merge these
    val javaSoongModules: MutableMap<String, LanguageAwareModuleInfo.JavaModuleInfo> =
      buildMap {
          bpJavaDeps.forEach { (name, soongModule) ->
            when (val soongInfo = soongModuleInfo[name]) {
              // Module known only from the Java deps file: it is skipped via return@forEach when
              // it has no path, otherwise its dependencies, static libs and libs are folded into
              // one dependency set.
              null -> {
                val moduleInfo =
                  SoongModuleInfo(
                    moduleName = name,
                    path = soongModule.path ?: return@forEach,
                    moduleType = soongModule.moduleType,
                    dependencies = soongModule.dependencies union soongModule.staticLibs union soongModule.libs,
                    srcs = soongModule.srcs,
                    srcJars = soongModule.srcJars,
                    rJars = soongModule.rJars,
                    classJars = soongModule.classJars,
                    aars = soongModule.aars,
                    jarjarRules = soongModule.jarjarRules,
                    assetDirs = soongModule.assetDirs,
                    resourceDirs = soongModule.resourceDirs,
                  )

                put(name, LanguageAwareModuleInfo.JavaModuleInfo(moduleInfo))
              }
              else -> {
                // Module in both sources: dependencies, srcs, srcJars and classJars are unioned,
                // while moduleType, rJars, aars, jarjarRules, assetDirs and resourceDirs take the
                // Java deps values and drop whatever module-info had.
                val moduleInfo =
                  soongInfo.copy(
                    moduleType = soongModule.moduleType,
                    dependencies =
                      soongInfo.dependencies union
                        soongModule.dependencies union
                        soongModule.staticLibs union
                        soongModule.libs,
                    srcs = soongInfo.srcs union soongModule.srcs,
                    srcJars = soongInfo.srcJars union soongModule.srcJars,
                    rJars = soongModule.rJars,
                    classJars = soongInfo.classJars union soongModule.classJars,
                    aars = soongModule.aars,
                    jarjarRules = soongModule.jarjarRules,
                    assetDirs = soongModule.assetDirs,
                    resourceDirs = soongModule.resourceDirs,
                  )

                put(name, LanguageAwareModuleInfo.JavaModuleInfo(moduleInfo))
              }
            }
          }
        }
        .toMutableMap()

    // add the Java modules not part of the bp_java_deps.json
    (soongModuleInfo.filterValues { it.isJava }.keys - bpJavaDeps.keys).let { toBeAdded ->
      soongModuleInfo.filterKeys { it in toBeAdded }.forEach { (name, soongModule) ->
        javaSoongModules[name] = LanguageAwareModuleInfo.JavaModuleInfo(soongModule)
      }
    }

    // cc modules
    val bpCcDeps: SoongCcdeps = parseCcdeps(bpCcDepsFile)
    val ccModules: Map<String, LanguageAwareModuleInfo.CcModuleInfo> =
      buildMap {
          // Only modules present in both module-info and the cc deps file become cc entries, so cc
          // records without a module-info entry are dropped and the !! below cannot fail.
          soongModuleInfo
            .filterKeys { it in bpCcDeps.moduleRecords }
            .forEach { (name, soongModule) ->
              val ccModule = bpCcDeps.moduleRecords[name]!!
              // Normalizing lets the union dedupe equal paths, e.g. "foo/../bar/x.cpp" becomes
              // "bar/x.cpp". Files with excluded native extensions are then removed from both
              // sources.
              val path = ccModule.srcs.map { Path.of(it).normalize() }

              val filteredSrcs =
                (soongModule.srcs union path)
                  .filterNot { it.extension in LanguageAwareModuleInfo.CcModuleInfo.EXCLUDED_NATIVE_FILE_EXTENSIONS }
                  .toSet()

              val moduleInfo = soongModule.copy(srcs = filteredSrcs)
              put(
                name,
                LanguageAwareModuleInfo.CcModuleInfo(
                  moduleInfo,
                  ccModule.global_common_flags,
                  ccModule.local_common_flags,
                  ccModule.global_c_flags,
                  ccModule.local_c_flags,
                  ccModule.global_c_only_flags,
                  ccModule.local_c_only_flags,
                  ccModule.global_cpp_flags,
                  ccModule.local_cpp_flags,
                  ccModule.system_include_flags,
                ),
              )
            }
        }
        .toMutableMap()

    // Map plus lets the right side win: a name present in both maps keeps its cc entry.
    this.moduleInfo = javaSoongModules + ccModules

    clangCFile = File(bpCcDeps.clangCRecord.path.replaceAndroidRootPlaceholder(androidBuildTop.toString()))
    clangCppFile = File(bpCcDeps.clangCppRecord.path.replaceAndroidRootPlaceholder(androidBuildTop.toString()))
  }

  companion object {

    private fun String.replaceAndroidRootPlaceholder(value: String): String {
      // The backslash keeps "${ANDROID_ROOT}" as literal text rather than a string template, so
      // the placeholder in the recorded paths is replaced with the build top.
      return this.replace("\${ANDROID_ROOT}", value)
    }

    private val EXCLUDED_MODULES =
      setOf(
        "fake-framework",
        "okhttp-android-util-log",
        "ravenwood-runtime",
        "ravenwood-helper-runtime",
        "ravenwood-helper-libcore-runtime",
        "ravenwood-helper-libcore-runtime.host",
        "sysprop-library-stub-platform",
        "sysprop-library-stub-product",
        "sysprop-library-stub-vendor",
      )

    /**
     * Matched with Path.startsWith, which compares whole name components, so a sibling directory
     * whose name only begins with one of these names is not excluded.
     */
    private val EXCLUDED_PATHS =
      setOf(
        Path.of("build/make/tools/aconfig/fake_device_config"),
        Path.of("frameworks/base/tools/hoststubgen"),
        Path.of("packages/modules/Permission/SafetyCenter/ConfigLintChecker"),
      )
  }
}
