package com.android.tools.asfp.soong.render

import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.zip.ZipFile

object SoongFastPreviewCompiler {

    private fun locateCompileJars(
        normTop: Path,
        entry: JarCandidates,
        aarExtractor: AarResExtractor,
        allowFallbackToHeadersOrAars: Boolean = true,
    ): List<Path>? {
        // Listed jars that don't exist are dropped. An empty result falls through to the
        // fallbacks.
        val located = ImplJarLocator.locate(normTop, entry)?.filter { Files.isRegularFile(it) }
        if (!located.isNullOrEmpty()) return located
        // Without the fallback, only existing implementation jars are accepted.
        if (!allowFallbackToHeadersOrAars) return null
        val fromAars =
            entry.aars.mapNotNull { ap ->
                val aar = resolve(normTop, ap)
                // An AAR counts only if both the archive and its extracted classes jar exist on
                // disk.
                if (Files.isRegularFile(aar)) aarExtractor.extract(aar).classesJar?.takeIf { Files.isRegularFile(it) } else null
            }
        if (fromAars.isNotEmpty()) return fromAars
        // Header jars are a fallback only for LIBS and STATIC roles. Other roles return null once
        // no AAR classes jar is found.
        if (entry.role == JarRole.LIBS || entry.role == JarRole.STATIC) {
            val headers = entry.headerJars.map { resolve(normTop, it) }.filter { Files.isRegularFile(it) }
            if (headers.isNotEmpty()) return headers
            // Derive the variant directory from each stage jar (skipping a "repackaged-jarjar" level)
            // and look for a header stage jar of the same name there.
            for (stage in entry.stages.flatten()) {
                val jar = resolve(normTop, stage)
                val fileName = jar.fileName ?: continue
                val d = jar.parent ?: continue
                val rawDir =
                    if (d.parent?.fileName?.toString() == "repackaged-jarjar") d.parent?.parent else d.parent
                val moduleVariant = rawDir ?: continue
                // The first existing header stage wins; a plain turbine jar is paired with its
                // kotlin_headers jar when that exists.
                for (turbineDir in listOf("jarjar/turbine", "turbine-combined", "turbine", "javac-header")) {
                    val headerJar = moduleVariant.resolve(turbineDir).resolve(fileName)
                    if (!Files.isRegularFile(headerJar)) continue
                    val kotlinHeaderJar = moduleVariant.resolve("kotlin_headers").resolve(fileName)
                    // Only the plain "turbine" stage is paired with a kotlin_headers jar. Other
                    // stages return the header jar alone.
                    return if (turbineDir == "turbine" && Files.isRegularFile(kotlinHeaderJar)) {
                        listOf(headerJar, kotlinHeaderJar)
                    } else {
                        listOf(headerJar)
                    }
                }
            }
        }
        return null
    }

    /**
     * Derives the Kotlin module name for [module]: first from the ".kotlin_module" entries of the
     * module's own compiled jars, then from the variant directory that follows the module name in a
     * stage jar path ("<module>__<variant>"), and otherwise the plain module name.
     */
    fun kotlinModuleName(
        buildTop: Path,
        module: String,
        candidates: JarCandidates?,
    ): String {
        if (candidates != null) {
            val normTop = buildTop.toAbsolutePath().normalize()
            // Own local jars plus stage jars that are neither header, merged nor companion jars.
            val kotlinModuleJars =
                (
                    candidates.ownLocalJars +
                        candidates.stages.flatten().filterNot {
                            ImplJarLocator.isHeaderStage(it) ||
                                ImplJarLocator.isMergedStage(it) ||
                                ImplJarLocator.isCompanionJar(it)
                        }
                )
                    .map { resolve(normTop, it) }
                    .distinct()
                    .filter { Files.isRegularFile(it) }
            for (jar in kotlinModuleJars) {
                val names =
                    runCatching {
                        // A jar that can't be opened or read as a zip gives no names rather than
                        // an error. The search then moves on to the next jar.
                        ZipFile(jar.toFile()).use { zip ->
                            zip
                                .entries()
                                .asSequence()
                                .map { it.name }
                                .filter { name -> name.endsWith(".kotlin_module") }
                                .map { it.substringAfterLast("/").removeSuffix(".kotlin_module") }
                                .filter { it.isNotEmpty() && it != "main" }
                                .toList()
                        }
                    }.getOrDefault(emptyList())
                if (names.isNotEmpty()) {
                    // Prefer a name that matches the module, else take the first one found.
                    return names.firstOrNull { it == module || it.endsWith("__$module") || it.contains("__${module}__") }
                        ?: names.first()
                }
            }
        }
        // Fallback: take the path segment after the last module-name segment as the variant.
        val anyJar =
            candidates
                ?.stages
                ?.flatten()
                ?.firstOrNull()
                ?: return module
        val parts = resolve(buildTop, anyJar).toString().split('/')
        // The path is split on '/'. For ".../foo/android_common/javac/foo.jar" and module "foo",
        // the last segment is "foo.jar", so the match is the directory "foo" and the variant is
        // "android_common", giving "foo__android_common".
        val modIdx = parts.lastIndexOf(module)
        val variant =
            parts
                .getOrNull(modIdx + 1)
                ?.takeIf { modIdx >= 0 && modIdx + 2 < parts.size }
        return if (variant != null) "${module}__$variant" else module
    }

    /**
     * Resolves the Compose compiler plugin jar: first an existing Compose entry of [pluginJars], then
     * the prebuilt kotlinc jar, then known build-output locations.
     */
    fun resolveComposePlugin(
        buildTop: Path,
        pluginJars: List<Path> = emptyList(),
    ): Path? {
        val normTop = buildTop.toAbsolutePath().normalize()
        val existingPayload =
            pluginJars
                .asSequence()
                .filter { it.toString().lowercase(Locale.ROOT).let { s -> "compose-compiler" in s || "compose" in s } }
                .map { resolve(normTop, it) }
                .firstOrNull { Files.isRegularFile(it) }
        if (existingPayload != null) return existingPayload
        val candidates =
            listOf(
                buildTop.resolve("external/kotlinc/lib/compose-compiler-plugin.jar"),
                buildTop.resolve(
                    "out/soong/.intermediates/external/kotlin-compose-compiler/" +
                        "kotlin-compose-compiler-hosted/linux_glibc_common/local-combined/" +
                        "kotlin-compose-compiler-hosted.jar",
                ),
                buildTop.resolve(
                    "out/soong/.intermediates/external/kotlinc/kotlin-compose-compiler-hosted/" +
                        "linux_glibc_common/combined/kotlin-compose-compiler-hosted.jar",
                ),
            )
        // These candidates are tried in order: the prebuilt kotlinc jar first, then the two build
        // outputs. Null is returned if none exists.
        return candidates.firstOrNull { Files.isRegularFile(it) }
    }

    private fun isStrictDepsPluginJar(path: Path): Boolean {
        val text = path.toString().lowercase(Locale.ROOT)
        return "strict_deps" in text || "strict-deps" in text
    }

    private fun isComposePluginJar(path: Path): Boolean {
        val text = path.toString().lowercase(Locale.ROOT)
        return "compose-compiler" in text || "compose" in text
    }

    // Maps a Kotlin compiler plugin path, by its name, to the first existing matching prebuilt jar
    // under external/kotlinc/lib.
    private fun resolvePrebuiltKotlinPlugin(
        normTop: Path,
        pluginPath: Path,
    ): Path? {
        // A path with no file name, such as a root, is matched on its whole text instead.
        val name = pluginPath.fileName?.toString()?.lowercase(Locale.ROOT) ?: pluginPath.toString().lowercase(Locale.ROOT)
        // The branches are tested in order, so a name containing several keywords maps to the
        // first one listed. An unknown name yields no candidates and null.
        val candidates =
            when {
                "parcelize" in name -> listOf("external/kotlinc/lib/parcelize-compiler.jar")
                "serialize" in name || "serialization" in name ->
                    listOf(
                        "external/kotlinc/lib/kotlinx-serialization-compiler-plugin.jar",
                        "external/kotlinc/lib/kotlin-serialization-compiler-plugin.jar",
                    )

                "atomicfu" in name -> listOf("external/kotlinc/lib/atomicfu-compiler-plugin.jar")
                "allopen" in name -> listOf("external/kotlinc/lib/allopen-compiler-plugin.jar")
                "noarg" in name -> listOf("external/kotlinc/lib/noarg-compiler-plugin.jar")
                "sam-with-receiver" in name -> listOf("external/kotlinc/lib/sam-with-receiver-compiler-plugin.jar")
                "lombok" in name -> listOf("external/kotlinc/lib/lombok-compiler-plugin.jar")
                "assignment" in name -> listOf("external/kotlinc/lib/assignment-compiler-plugin.jar")
                "power-assert" in name -> listOf("external/kotlinc/lib/power-assert-compiler-plugin.jar")
                else -> emptyList()
            }
        return candidates.map(normTop::resolve).firstOrNull(Files::isRegularFile)
    }
}
