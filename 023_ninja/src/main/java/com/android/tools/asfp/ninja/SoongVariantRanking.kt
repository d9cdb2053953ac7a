/*
 * Ranks and classifies Soong variant strings so that the closest device build can be picked.
 * variantArchRank and deviceArchBitWidthRank return sort keys where lower is better. Both first
 * remove partition prefixes through normalizeAndroidArchVariant, and deviceArchBitWidthRank also
 * parses the variant through extractAndroidArchAndVariant. variantArchRank can only return ranks 0
 * to 3 when the toolchain names its arches. effectiveToolchain can infer those arches from the
 * rows' own variants when deviceArch is empty. Separate predicates flag host, instrumented and
 * test, fuzz or benchmark entries.
 */
package com.android.tools.asfp.ninja

object SoongVariantRanking {

    private val DEVICE_64_BIT_ARCHS = setOf("arm64", "x86_64", "riscv64")

    private val DEVICE_32_BIT_ARCHS = setOf("arm", "x86")

    /**
     * Order matters here: "vendor_ramdisk" must come before "vendor". Otherwise
     * "android_vendor_ramdisk_x86" would match "vendor_" first and be cut down to
     * "android_ramdisk_x86".
     */
    private val ANDROID_PARTITION_PREFIXES = listOf(
        "vendor_ramdisk", "system_ext", "recovery", "ramdisk",
        "product", "vendor", "odm",
    )

    /**
     * Tokens that, when they come right after the arch, mark a build flavour rather than an arch
     * variant name.
     */
    private val NON_ARCH_VARIANT_TOKENS = setOf(
        "shared", "static", "binary", "rlib", "dylib", "proc_macro",
        "afdo", "lto", "cfi", "hwasan", "asan", "tsan", "ubsan",
        "msan", "scs", "cov", "coverage", "sancov", "fuzzer",
        "libfuzzer",
    )

    /**
     * Module-name endings that isTestFuzzerOrBenchmark treats as test, fuzz or benchmark modules.
     */
    private val TEST_FUZZ_BENCHMARK_SUFFIXES = listOf(
        "_test", "_tests", "_unittest", "_unittests", "_testsuite",
        "_fuzzer", "_fuzz",
        "_benchmark", "_benchmarks", "_microbenchmark", "_microbenchmarks",
    )

    // Lower rank means a closer match: primary arch first, then secondary arch,
    // other device variants, host variants and finally everything else.
    fun variantArchRank(variant: String, toolchain: SoongToolchainInfo): Int {
        // For example, with deviceArch "arm64" and deviceArchVariant "armv8-a", the variant
        // "android_vendor_arm64_armv8-a_shared" normalizes to "android_arm64_armv8-a_shared". That
        // matches primaryFull, so the rank is 0.
        val normalized = normalizeAndroidArchVariant(variant)
        if (toolchain.deviceArch.isNotEmpty()) {
            if (toolchain.deviceArchVariant.isNotEmpty()) {
                val primaryFull = "android_${toolchain.deviceArch}_${toolchain.deviceArchVariant}"
                if (matchesVariantPrefix(normalized, primaryFull)) return 0
            }
            val primaryArchOnly = "android_${toolchain.deviceArch}"
            if (matchesVariantPrefix(normalized, primaryArchOnly)) return 1
        }
        if (toolchain.secondArch.isNotEmpty()) {
            if (toolchain.secondArchVariant.isNotEmpty()) {
                val secondaryFull = "android_${toolchain.secondArch}_${toolchain.secondArchVariant}"
                if (matchesVariantPrefix(normalized, secondaryFull)) return 2
            }
            val secondaryArchOnly = "android_${toolchain.secondArch}"
            if (matchesVariantPrefix(normalized, secondaryArchOnly)) return 3
        }

        // Android variants whose arch matches neither toolchain arch rank 4; this includes native
        // bridge variants.
        return if (variant == "android" || variant.startsWith("android_")) 4
        else if (isHostVariant(variant)) 5
        else 6
    }

    fun deviceArchBitWidthRank(variant: String): Int {
        // Anything that does not parse as a device arch ranks 2, so 64-bit sorts before 32-bit,
        // which sorts before everything else.
        val (arch, _) = extractAndroidArchAndVariant(variant) ?: return 2
        return when {
            arch in DEVICE_64_BIT_ARCHS -> 0
            arch in DEVICE_32_BIT_ARCHS -> 1
            else -> 2
        }
    }

    fun extractAndroidArchAndVariant(variant: String): Pair<String, String>? {

        // Native bridge variants are rejected before normalization, so they never yield an arch.
        if (variant.startsWith("android_native_bridge_")) return null

        val normalized = normalizeAndroidArchVariant(variant)

        if (!normalized.startsWith("android_")) return null

        val afterAndroid = normalized.substring("android_".length)
        val arch = when {
            // The 64-bit names are tested before their 32-bit prefixes, because "x86_64" also
            // starts with "x86_". Without that order it would parse as x86 with the variant "64".
            afterAndroid == "x86_64" || afterAndroid.startsWith("x86_64_") -> "x86_64"
            afterAndroid == "arm64" || afterAndroid.startsWith("arm64_") -> "arm64"
            afterAndroid == "riscv64" || afterAndroid.startsWith("riscv64_") -> "riscv64"
            afterAndroid == "x86" || afterAndroid.startsWith("x86_") -> "x86"
            afterAndroid == "arm" || afterAndroid.startsWith("arm_") -> "arm"
            else -> return null
        }

        // A bare arch, such as "android_arm64", has no variant token, so the variant name is
        // empty.
        if (afterAndroid.length <= arch.length + 1) {
            return Pair(arch, "")
        }

        val afterArch = afterAndroid.substring(arch.length + 1)
        // For example, "android_arm64_armv8-2a_cortex-a55" gives the next token "armv8-2a", so the
        // result is (arm64, armv8-2a). In "android_x86_64_shared" the token "shared" is a suffix
        // token, so the result is (x86_64, "").
        val nextToken = afterArch.substringBefore('_')
        val nextLower = nextToken.lowercase()
        val isSuffixToken = NON_ARCH_VARIANT_TOKENS.contains(nextLower) ||
                nextLower.startsWith("apex") ||
                nextLower.startsWith("sdk") ||
                nextLower.startsWith("ndk") ||
                nextLower.startsWith("afdo-") ||
                nextLower.startsWith("lto-") ||
                nextLower.startsWith("cfi-") ||
                nextLower.startsWith("hwasan-") ||
                nextLower.startsWith("scs-") ||
                nextLower.startsWith("fuzzer-")

        return if (isSuffixToken) Pair(arch, "") else Pair(arch, nextToken)
    }

    fun isHostVariant(variant: String): Boolean {
        val lower = variant.lowercase()
        // A match on "_host" counts anywhere in the string, not only as a prefix.
        return lower.startsWith("linux_glibc_") || lower == "linux_glibc" ||
                lower.startsWith("darwin_") || lower == "darwin" ||
                lower.startsWith("linux_musl_") || lower == "linux_musl" ||
                lower.startsWith("windows_") || lower == "windows" ||
                lower.contains("_host") || lower.startsWith("host_") || lower == "host"
    }

    // Strips a partition prefix (e.g. "vendor_" or "vendor.<version>_") after "android_".
    fun normalizeAndroidArchVariant(variant: String): String {
        if (!variant.startsWith("android_")) return variant
        val rest = variant.substring("android_".length)
        for (partition in ANDROID_PARTITION_PREFIXES) {

            if (rest.startsWith("${partition}_")) {
                val stripped = rest.substring(partition.length + 1)
                return "android_$stripped"
            }

            // Handles the versioned form, for example "android_vendor.31_arm64_armv8-a". The first
            // underscore after "vendor." is at index 9, which leaves "android_arm64_armv8-a". If
            // there is no underscore, or nothing follows it, the loop tries the other prefixes and
            // may return the variant unchanged.
            if (rest.startsWith("${partition}.")) {
                val underscoreIdx = rest.indexOf('_', partition.length + 1)
                if (underscoreIdx > 0 && underscoreIdx + 1 < rest.length) {
                    val stripped = rest.substring(underscoreIdx + 1)
                    return "android_$stripped"
                }
            }
        }
        return variant
    }

    /**
     * An underscore boundary is required so that "android_arm" does not match "android_arm64".
     */
    private fun matchesVariantPrefix(variant: String, prefix: String): Boolean {
        if (variant == prefix) return true
        if (variant.startsWith("${prefix}_")) return true
        return false
    }

    fun isInstrumentedVariant(variant: String): Boolean {
        if (variant.isEmpty()) return false
        val lower = variant.lowercase()
        // Whole underscore-separated tokens are compared, so "cfi" or "lto-thin" counts but an
        // instrumentation name buried inside a longer token does not.
        for (token in lower.split('_')) {
            if (token == "afdo" || token.startsWith("afdo-")) return true
            if (token == "lto" || token.startsWith("lto-")) return true
            if (token == "hwasan" || token.startsWith("hwasan-")) return true
            if (token == "cfi" || token.startsWith("cfi-")) return true
            if (token == "scs" || token.startsWith("scs-")) return true
            if (token == "cov" || token == "coverage") return true
            if (token == "fuzzer" || token == "libfuzzer" ||
                token.startsWith("fuzzer-")
            ) return true
            if (token == "asan" || token == "tsan" || token == "ubsan" ||
                token == "msan" || token == "sancov" ) return true
        }
        return false
    }

    fun isTestFuzzerOrBenchmark(row: CompileRow): Boolean {
        val typeLower = row.moduleType.lowercase()
        if (typeLower.startsWith("cc_test")) return true
        if (typeLower.startsWith("cc_fuzz")) return true
        if (typeLower.startsWith("cc_benchmark")) return true
        // Catches module types such as "rust_test" or "java_fuzz" wherever the marker appears.
        if (typeLower.contains("_test") || typeLower.contains("_fuzz") ||
            typeLower.contains("_benchmark")
        ) return true
        val moduleLower = row.module.lowercase()
        for (suffix in TEST_FUZZ_BENCHMARK_SUFFIXES) {
            if (moduleLower.endsWith(suffix)) return true
        }
        return false
    }

    fun effectiveToolchain(rows: List<CompileRow>, toolchain: SoongToolchainInfo): SoongToolchainInfo {
        // An explicit deviceArch is always kept, and inference runs only when it is empty.
        if (toolchain.deviceArch.isNotEmpty()) return toolchain

        var primary64: Pair<String, String>? = null
        var secondary32: Pair<String, String>? = null
        for (row in rows) {
            val parsed = extractAndroidArchAndVariant(row.variant) ?: continue
            val (arch, variantName) = parsed
            if (arch in DEVICE_64_BIT_ARCHS) {
                // The first 64-bit variant found is kept, unless it had an empty variant name and
                // a later row supplies a non-empty one.
                if (primary64 == null || (primary64.second.isEmpty() && variantName.isNotEmpty())) {
                    primary64 = parsed
                }
            } else if (arch in DEVICE_32_BIT_ARCHS) {
                if (secondary32 == null || (secondary32.second.isEmpty() && variantName.isNotEmpty())) {
                    secondary32 = parsed
                }
            }
        }
        // If only 32-bit rows exist, that arch becomes primary with no secondary; with no device
        // rows at all the toolchain comes back unchanged. For example, rows with
        // "android_arm64_armv8-a" and "android_arm_armv7-a-neon" give arm64/armv8-a as primary and
        // arm/armv7-a-neon as secondary.
        val primary = primary64 ?: secondary32 ?: return toolchain
        val secondary = if (primary64 != null) secondary32 else null
        return toolchain.copy(
            deviceArch = primary.first,
            deviceArchVariant = primary.second,
            secondArch = secondary?.first ?: "",
            secondArchVariant = secondary?.second ?: "",
        )
    }
}
