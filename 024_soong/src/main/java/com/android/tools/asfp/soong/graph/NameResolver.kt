package com.android.tools.asfp.soong.graph

import java.nio.file.Path

/** Stateless rules for normalizing raw names and classifying edges. */
object NameResolver {

    fun normalize(raw: String): String {
        var target = raw
        val brace = target.indexOf('{')
        // The brace suffix is cut before splitting on ':', so a colon inside braces cannot pick
        // the name; e.g. "//a/b:prebuilt_foo{x}" gives "foo".
        if (brace >= 0 && target.endsWith("}")) target = target.substring(0, brace)
        // With no ':' after "//", substringAfterLast returns the whole string unchanged.
        if (target.startsWith("//") || target.startsWith(":")) target = target.substringAfterLast(':')
        // Only one leading "prebuilt_" is removed.
        target = target.removePrefix("prebuilt_")
        return target
    }

    /**
     * Kind and level may not contain '_', so "sdk_module_lib_30_android" does not match here,
     * though SDK_CLOSURE still accepts it.
     */
    private val SDK_ANDROID = Regex("""^sdk_([^_]+)_([^_]+)_android$""")

    fun isSdkAndroid(name: String): Boolean = SDK_ANDROID.matches(name)

    /**
     * True iff [jar] could plausibly be the jar that [name] resolves to: same kind directory
     * (public/system/...) and an api level directory equal to the name's level or starting with
     * the level followed by `.`.
     */
    fun matchesSdkAndroidJar(name: String, jar: Path): Boolean {
        val m = SDK_ANDROID.matchEntire(name) ?: return false
        if (jar.fileName?.toString() != "android.jar") return false
        val scope = jar.parent?.fileName?.toString() ?: return false
        val dir = jar.parent?.parent?.fileName?.toString() ?: return false
        val base = m.groupValues[2]
        // For "sdk_public_33_android", directories "33", "33.0" and "33.1" match, but "330" does
        // not.
        return scope == m.groupValues[1] && (dir == base || dir.startsWith("$base."))
    }

    /**
     * `sdk_{kind}_{level}_android` → `prebuilts/sdk/{level}/{kind}/android.jar`; when only the
     * `{level}.0` directory exists under [buildTop], that one is used instead.
     */
    fun sdkAndroidJar(name: String, buildTop: java.nio.file.Path): java.nio.file.Path? {
        val m = SDK_ANDROID.matchEntire(name) ?: return null
        val prebuilts = buildTop.resolve("prebuilts/sdk")
        val level = m.groupValues[2]
        // The exact level wins; "{level}.0" is used only when the exact one is missing and it
        // exists. The path is returned relative and may not exist.
        val resolved =
            if (!java.nio.file.Files.isDirectory(prebuilts.resolve(level)) &&
                java.nio.file.Files.isDirectory(prebuilts.resolve("$level.0"))
            ) {
                "$level.0"
            } else {
                level
            }
        return java.nio.file.Path.of("prebuilts/sdk/$resolved/${m.groupValues[1]}/android.jar")
    }

    // Stub and SDK modules that provide an API surface.
    private val SDK_CLOSURE = Regex(
        "^(android_[a-z_]*stubs_current|core\\.current\\.stubs|core-lambda-stubs" +
            "|.*\\.core\\.platform\\.api\\.stubs|sdk_.*_android)\$",
    )

    fun isSdkClosure(name: String): Boolean = SDK_CLOSURE.matches(name)

    // API scope suffix → directory under prebuilts/sdk/current.
    private val SCOPE_DIRS = mapOf(
        "" to "public",
        "system" to "system",
        "module_lib" to "module-lib",
        "test" to "test",
        "test_frameworks_core" to "test",
        "system_server" to "system-server",
    )

    private val STUB_JAR_NAMES = mapOf(
        "art.module.public.api" to "art",
        "conscrypt.module.public.api" to "conscrypt",
        "i18n.module.public.api" to "runtime-i18n",
    )

    const val CORE_LAMBDA_STUBS = "core-lambda-stubs"

    val CORE_LAMBDA_STUBS_JAR: Path = Path.of("prebuilts/sdk/tools/core-lambda-stubs.jar")

    private val PREBUILT_SDK = Path.of("prebuilts/sdk/current")

    private val SDK_CLOSURE_SCOPE = Regex("^android_(?:([a-z_]+)_)?stubs_current$")
    private val SDK_LIBRARY_STUBS = Regex("^(.+)\\.stubs(?:\\.([a-z_]+))?$")
    private val CORE_PLATFORM_STUBS = Regex(
        "^(stable|legacy)\\.core\\.platform\\.api(\\.no\\.annotations)?\\.stubs$",
    )

    /** Stub module name → prebuilt stub jar(s), relative to the build top, that stand in for it. */
    fun prebuiltStubJars(name: String): List<Path> {
        // An empty scope group maps to "public"; an unknown scope yields an empty list.
        SDK_CLOSURE_SCOPE.matchEntire(name)?.let { m ->
            return listOfNotNull(SCOPE_DIRS[m.groupValues[1]]?.let { PREBUILT_SDK.resolve("$it/android.jar") })
        }
        // Core platform API stubs resolve to the mainline module stub jars.
        if (CORE_PLATFORM_STUBS.matches(name)) {
            return listOf(
                "module-lib/art.jar",
                "module-lib/conscrypt.jar",
                "module-lib/runtime-i18n.jar",
                "public/conscrypt-coreplatform.jar",
            ).map { PREBUILT_SDK.resolve(it) }
        }
        // The fixed names must be checked before SDK_LIBRARY_STUBS, which would otherwise read
        // "core.current.stubs" as library "core.current".
        return when {
            name == "core-lambda-stubs-for-system-modules" || name == CORE_LAMBDA_STUBS -> listOf(CORE_LAMBDA_STUBS_JAR)
            name == "core.current.stubs" -> listOf(PREBUILT_SDK.resolve("core/android.jar"))
            name == "core-current-stubs-for-system-modules-no-annotations" ->
                listOf(PREBUILT_SDK.resolve("public/core-for-system-modules.jar"))
            name == "core-module-lib-stubs-for-system-modules-no-annotations" ->
                listOf(PREBUILT_SDK.resolve("module-lib/core-for-system-modules.jar"))
            else -> SDK_LIBRARY_STUBS.matchEntire(name)?.let {
                // An unknown scope suffix returns an empty list from the whole function. For
                // example, "art.module.public.api.stubs.module_lib" gives "module-lib/art.jar".
                val dir = SCOPE_DIRS[it.groupValues[2]] ?: return emptyList()
                val library = it.groupValues[1]
                listOf(PREBUILT_SDK.resolve("$dir/${STUB_JAR_NAMES[library] ?: library}.jar"))
            } ?: emptyList()
        }
    }

    /** Kotlin runtime libraries; linked statically unless listed in `libs`. */
    val IMPLICIT_KOTLIN_LIBS = setOf(
        "kotlin-stdlib", "kotlin-stdlib-jdk7", "kotlin-stdlib-jdk8", "kotlin-annotations",
    )

    /** Protobuf runtime libraries; linked statically unless listed in `libs`. */
    val PROTO_RUNTIME_LIBS = setOf(
        "libprotobuf-java-lite", "libprotobuf-java-nano", "libprotobuf-java-micro",
        "libprotobuf-java-full", "libprotobuf-kotlin-lite", "libprotobuf-kotlin-full",
    )

    /**
     * Default libraries of an `android_robolectric_test`; linked statically unless listed in `libs`.
     */
    val ROBOLECTRIC_DEFAULT_LIBS = setOf(
        "truth", "junitxml", "mockito-robolectric-prebuilt", "Robolectric_all-target",
    )

    /**
     * Classify an edge from a module of type [fromType] to [target]. Kotlin and protobuf runtime
     * libraries, and the Robolectric defaults of `android_robolectric_test`, are STATIC_LIB unless
     * they are listed in [libs].
     */
    fun edgeKind(
        fromType: String,
        target: String,
        targetKind: ModuleKind?,
        plugins: Set<String>,
        staticLibs: Set<String>,
        libs: Set<String>,
        sdkLibs: Set<String> = emptySet(),
    ): DepKind = when {
        // Order decides the kind: a source provider wins even if it is also listed as a plugin,
        // and SDK wins over static_libs.
        targetKind == ModuleKind.SOURCE_PROVIDER -> DepKind.SOURCE_PROVIDER
        target in plugins || targetKind == ModuleKind.PLUGIN -> DepKind.PLUGIN
        target in sdkLibs || targetKind == ModuleKind.SYSTEM_MODULES || isSdkClosure(target) -> DepKind.SDK
        target in staticLibs -> DepKind.STATIC_LIB
        // '&&' binds tighter than '||'. Names outside both runtime sets, and any name in libs,
        // land here; unlisted runtime libs fall through to STATIC_LIB.
        target !in IMPLICIT_KOTLIN_LIBS && target !in PROTO_RUNTIME_LIBS || target in libs -> {
            if (fromType == "android_robolectric_test" && target in ROBOLECTRIC_DEFAULT_LIBS && target !in libs) {
                DepKind.STATIC_LIB
            } else {
                DepKind.LIB
            }
        }
        else -> DepKind.STATIC_LIB
    }

    /** Dependencies that mark a module as built against a non-platform SDK. */
    private val NON_PLATFORM_SDK = Regex(
        "^(android_(system_|module_lib_|system_server_)?stubs_current|core\\.current\\.stubs" +
            "|test_frameworks_core|sdk_.*_android)\$",
    )

    /**
     * An empty collection counts as platform.
     */
    fun isPlatform(normalizedDependencies: Collection<String>): Boolean =
        normalizedDependencies.none { it.matches(NON_PLATFORM_SDK) }
}
