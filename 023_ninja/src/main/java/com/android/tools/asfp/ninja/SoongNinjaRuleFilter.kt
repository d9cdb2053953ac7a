package com.android.tools.asfp.ninja

/**
 * Soong's ninja rule filter.
 */
object SoongNinjaRuleFilter : NinjaRuleFilter {

    // Subdirectories below the variant dir that Rust outputs may be placed in:
    //   .intermediates/<module_dir>/<module>/<variant>/<subdir>/<filename>
    // They are skipped when locating the variant segment.
    private val RUST_OUTPUT_SUBDIRS = setOf(
        "unstripped",
        "stripped",
        "generated_rust_staticlib",
    )

    // Path-fragment markers spotted in Soong-emitted output paths. `extractModule`,
    // `extractVariant`, and `extractModuleDir` share the same arithmetic; centralised
    // here so the magic strings live in one place.
    private const val OBJ_MARKER = "/obj/"
    // Soong's intermediates dir.
    private const val INTERMEDIATES_MARKER = ".intermediates/"

    override fun isCompileRule(ruleName: String): Boolean =
        ruleName == "g.cc.cc" || ruleName == "g.rust.rustc" || ruleName == "g.rust.rustcRE"
    // Soong's raw-file copy rule (`g.android.rawFileCopy`).
    override fun isRawFileCopyRule(ruleName: String): Boolean = ruleName == "g.android.rawFileCopy"

    /**
     * Locate the slash that ends the "variant" segment in an output path,
     * shared by [extractModule], [extractVariant], and [extractModuleDir].
     *
     * Two conventions coexist:
     * - paths containing `/obj/` take priority; the variant is the segment before it,
     * - `.intermediates/` paths use the file's parent directory as the variant,
     *   or the directory above it when the parent is one of [RUST_OUTPUT_SUBDIRS].
     *
     * Returns -1 when neither convention matches.
     */
    private fun findVariantEndIndex(output: String): Int {
        // `/obj/` wins even when `.intermediates/` is also present. Its leading slash ends the
        // variant, e.g. `.intermediates/system/core/libutils/libutils/android_arm64/obj/a.o` gives
        // variant `android_arm64`.
        val objIdx = output.indexOf(OBJ_MARKER)
        if (objIdx >= 0) return objIdx
        if (!output.contains(INTERMEDIATES_MARKER)) return -1
        val lastSlash = output.lastIndexOf('/')
        if (lastSlash <= 0) return -1
        // Check if the segment just before the filename is a known Rust subdir.
        val prevSlash = output.lastIndexOf('/', lastSlash - 1)
        if (prevSlash > 0) {
            val candidate = output.substring(prevSlash + 1, lastSlash)
            // For `.../android_arm64/unstripped/libfoo.so` the variant ends at the slash before
            // `unstripped`.
            if (candidate in RUST_OUTPUT_SUBDIRS) return prevSlash
        }
        return lastSlash
    }

    override fun extractModule(output: String, localBindings: Map<String, String>): String {
        // Module name from the `tags` binding
        localBindings["tags"]?.let { tags ->
            val mn = extractTagValue(tags, "module_name")
            if (mn.isNotEmpty()) return mn
        }
        val explicit = localBindings["module_name"]
        if (!explicit.isNullOrEmpty()) return explicit

        val variantEnd = findVariantEndIndex(output)
        if (variantEnd > 0) {
            val variantSlash = output.lastIndexOf('/', variantEnd - 1)
            if (variantSlash > 0) {
                val moduleDirSlash = output.lastIndexOf('/', variantSlash - 1)
                val start = if (moduleDirSlash >= 0) moduleDirSlash + 1 else 0
                val candidate = output.substring(start, variantSlash)
                // Rejects paths where the segment before the variant is the marker itself, which
                // leaves no module segment.
                if (candidate.isNotEmpty() && candidate != ".intermediates") return candidate
            }
        }
        // "?" means no module could be found; extractModuleType uses "" instead.
        return "?"
    }

    override fun extractModuleType(output: String, localBindings: Map<String, String>): String {
        // Module type from the `tags` binding
        localBindings["tags"]?.let { tags ->
            val mt = extractTagValue(tags, "module_type")
            if (mt.isNotEmpty()) return mt
        }
        return localBindings["module_type"] ?: ""
    }

    override fun extractVariant(output: String, localBindings: Map<String, String>): String {
        // Explicit variant binding
        val explicit = localBindings["variant"]
        if (!explicit.isNullOrEmpty()) return explicit

        val variantEnd = findVariantEndIndex(output)
        if (variantEnd < 0) return "?"

        val variantSlash = output.lastIndexOf('/', variantEnd - 1)
        // With no slash before the variant, the whole prefix is the variant.
        return if (variantSlash >= 0) output.substring(variantSlash + 1, variantEnd)
        else output.substring(0, variantEnd)
    }

    override fun extractModuleDir(output: String, localBindings: Map<String, String>): String {
        // Explicit binding takes precedence over output-path heuristics.
        localBindings["module_dir"]?.let { return it }

        // Soong path: .intermediates/{module_dir}/{module_name}/{variant}/...
        // module_dir may contain slashes (e.g., "system/core/libutils").
        val intermStart = output.indexOf(INTERMEDIATES_MARKER)
        if (intermStart >= 0) {
            val afterIntermediates = intermStart + INTERMEDIATES_MARKER.length
            val variantEnd = findVariantEndIndex(output)
            // Variant, module and a non-empty module_dir must all lie after the marker. For the
            // `/obj/` example this returns `system/core/libutils`; anything shorter falls through
            // to "".
            if (variantEnd > afterIntermediates) {
                // Find the two slashes before the variant to isolate module_dir.
                val variantSlash = output.lastIndexOf('/', variantEnd - 1)
                if (variantSlash > afterIntermediates) {
                    val moduleSlash = output.lastIndexOf('/', variantSlash - 1)
                    if (moduleSlash > afterIntermediates) {
                        return output.substring(afterIntermediates, moduleSlash)
                    }
                }
            }
        }
        return ""
    }

    /** Extract a named value from `;`-separated `key=value` tags. */
    internal fun extractTagValue(tags: String, key: String): String {
        val prefix = "$key="
        var pos = 0
        while (pos < tags.length) {
            val idx = tags.indexOf(prefix, pos)
            if (idx < 0) return ""
            // The key must start the string or follow ';' or ' ', so `xmodule_name=` is not taken
            // for `module_name=`.
            if (idx == 0 || tags[idx - 1] == ';' || tags[idx - 1] == ' ') {
                val start = idx + prefix.length
                // The value runs to the next ';' or the end, and is trimmed.
                val end = tags.indexOf(';', start).let { if (it < 0) tags.length else it }
                return tags.substring(start, end).trim()
            }
            // Skips the false match and searches on from after it.
            pos = idx + prefix.length
        }
        return ""
    }
}
