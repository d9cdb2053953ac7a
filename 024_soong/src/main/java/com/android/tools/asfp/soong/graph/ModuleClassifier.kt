package com.android.tools.asfp.soong.graph

import com.android.tools.asfp.soong.isInOutDir

/**
 * Heuristics deciding what kind of module each soong module is, based on its
 * type, its jdeps entry and its resolved static libs.
 */
object ModuleClassifier {

    /** Strips soong's variant suffix (`foo__mock` -> `foo`). */
    fun normalizeType(rawType: String) = rawType.substringBefore("__")

    /** True when the module type mentions `test`. */
    fun isTest(type: String) = "test" in type

    /**
     * True for android modules: those with a manifest, resource dirs or zips,
     * imported AARs, or whose type mentions android, overlay or imsstackgoogle.
     * Robolectric/ravenwood variants and source providers are never android.
     */
    fun isAndroid(type: String, entry: JdepsEntry): Boolean {
        val norm = normalizeType(type)
        // Exclusions win over every positive signal, so a robolectric module or a genrule with a
        // manifest is still not android.
        return !(
                // Robolectric/ravenwood variants are plain java.
                norm.contains("robolectric") || norm.contains("ravenwood") ||
                // Filegroups and genrules only provide sources.
                norm.endsWith("filegroup") || norm.endsWith("genrule") ||
                norm.endsWith("genrule_host") || norm == "gensrcs") && (
                !entry.manifest.isNullOrEmpty() ||
                entry.resourceDirs.isNotEmpty() ||
                entry.resourceZips.isNotEmpty() ||
                entry.importedAars.isNotEmpty() ||
                norm.contains("android") ||
                norm.contains("overlay") ||
                norm.contains("imsstackgoogle"))
    }

    /**
     * The project type of an android module (`APP` for app-like types,
     * `LIBRARY` otherwise), or null for modules that are not android.
     */
    fun androidProjectType(type: String, entry: JdepsEntry): String? {
        if (!isAndroid(type, entry)) return null
        // Test and overlay types count as app-like, so an android test module becomes an APP
        // project.
        return if (isAppLike(type)) "APP" else "LIBRARY"
    }

    /**
     * Whether the module's static libs are exported: only when the module has
     * no jarjar rules, unless an override has been resolved.
     */
    fun exportsStaticLibs(entry: JdepsEntry, hasResolvedOverride: Boolean = false): Boolean =
        entry.jarjarRules.isEmpty() || hasResolvedOverride

    // Module types that only provide sources.
    private val SOURCE_PROVIDER_TYPE = Regex("(filegroup|genrule|genrule_host|gensrcs|droidstubs|droiddoc)$")

    // Apexes, fragments, runtime resource overlays and other build machinery
    // that is not a project dependency.
    private val IGNORED_TYPE =
        Regex("(^|_)apex(_|$)|(_fragment|runtime_resource_overlay|clang_builtin_headers|_mock_init|_fragment_test)$")

    private val PREBUILT_TYPES = setOf("java_import", "java_import_host", "android_library_import", "java_sdk_library_import")
    private val CONVERTER_TYPES = setOf("java_device_for_host", "java_host_for_device", "java_genrule_combiner")
    private val PLUGIN_TYPES = setOf("java_plugin", "kotlin_plugin")
    private val SDK_STUBS_OF_SDK_LIBRARY = Regex("^(.*)\\.stubs(\\.[a-z_]+)*$")

    /**
     * True when one of the Kotlin plugins is the Compose compiler.
     */
    fun usesCompose(primary: JdepsVariantOutputs?): Boolean = usesCompose(primary?.kotlinPlugins ?: return false)
    /**
     * Matches by substring, so any plugin path containing compose-compiler counts. An empty list
     * gives false.
     */
    fun usesCompose(kotlinPlugins: List<String>) = kotlinPlugins.any { it.contains("compose-compiler") }

    /**
     * The ETC class marks a genrule even when its type does not say so.
     */
    fun isGenrule(type: String, entry: JdepsEntry) =
        "ETC" in entry.classes || normalizeType(type).let {
            it.endsWith("genrule") || it.endsWith("genrule_host") || it == "gensrcs"
        }

    /**
     * Branches are tried in order and the first match wins, so moving one changes the kind of
     * every module that also matches a later branch.
     */
    fun classify(name: String, type: String, entry: JdepsEntry, staticLibs: List<String>): ModuleKind {
        val hasOwnSources = entry.srcs.isNotEmpty()
        val hasRJar = entry.jars.any { it.endsWith("/busybox/R.jar") }
        val isGenrule = isGenrule(type, entry)
        return when {
            SOURCE_PROVIDER_TYPE.containsMatchIn(type) || isGenrule -> {
                // A genrule that emitted jar(s) into the out dir holds them;
                // everything else only provides sources.
                if (isGenrule && entry.srcs.any { it.isInOutDir() && it.endsWith(".jar") }) ModuleKind.GENRULE_JAR
                else ModuleKind.SOURCE_PROVIDER
            }
            type in PLUGIN_TYPES -> ModuleKind.PLUGIN
            type.startsWith("java_system_modules") -> ModuleKind.SYSTEM_MODULES
            type in CONVERTER_TYPES -> ModuleKind.CONVERTER
            type in PREBUILT_TYPES -> ModuleKind.PREBUILT
            type == "java_api_library" -> ModuleKind.API_LIBRARY
            type == "java_sdk_library" -> ModuleKind.SDK_LIBRARY
            // This comes after the exact-type branches, so those types are never ignored. For
            // example, prebuilt_apex and apex_test match here.
            IGNORED_TYPE.containsMatchIn(type) -> ModuleKind.IGNORED
            NameResolver.isSdkClosure(name) -> ModuleKind.SDK_STUB
            // For example, foo.stubs.system is a stub when it has no sources and
            // foo.stubs.system.from-text is among its static libs.
            !hasOwnSources && SDK_STUBS_OF_SDK_LIBRARY.matches(name) &&
                    (name + ".from-text" in staticLibs || name + ".from-source" in staticLibs) -> ModuleKind.SDK_STUB
            // Modules with no content of their own that only bundle static libs.
            staticLibs.isNotEmpty() && !hasOwnSources &&
                    entry.srcJars.isEmpty() && entry.resourceDirs.isEmpty() && entry.resourceZips.isEmpty() &&
                    entry.manifest == null && !hasRJar && entry.jarjarRules.isEmpty() -> ModuleKind.AGGREGATOR
            // This comes after the aggregator check, so an aidl_interface with no sources but with
            // static libs becomes an aggregator.
            type == "aidl_interface" -> ModuleKind.AIDL_JAVA
            // A busybox R.jar means compiled resources, which makes the module android even when
            // its type does not say so.
            hasRJar -> if (isAppLike(type)) ModuleKind.ANDROID_APP else ModuleKind.ANDROID_LIBRARY
            type.endsWith("android_library") -> ModuleKind.ANDROID_LIBRARY
            else -> ModuleKind.JAVA_LIBRARY
        }
    }

    fun isAppLike(type: String): Boolean {
        return type.endsWith("_app") || isTest(type) || type.contains("overlay")
    }
}
