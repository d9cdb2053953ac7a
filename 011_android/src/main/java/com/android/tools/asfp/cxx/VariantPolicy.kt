/*
 * Chooses among, and orders, Ninja compile rows that build the same source in different variants,
 * using one comparator in which a smaller result means a better row. The comparator checks
 * tie-breakers in a fixed order: architecture rank against the effective toolchain, device
 * bit-width rank, the test/fuzzer/benchmark flag, the instrumentation flag and how deep the module
 * directory sits above the source. After those come shorter module and variant names, then plain
 * string order. selectPrimary takes the minimum and rankVariants sorts with the same comparator,
 * so the first ranked row is the selected one. The rank values themselves come from
 * SoongVariantRanking.
 */
package com.android.tools.asfp.cxx

import com.android.tools.asfp.ninja.CompileRow
import com.android.tools.asfp.ninja.SoongToolchainInfo
import com.android.tools.asfp.ninja.SoongVariantRanking

/** Picks the best Ninja variant row for one source file when multiple arch builds compile the same TU. */
object VariantPolicy {
    /**
     * Ranks against the first row's source path. A single row is returned without looking at the
     * toolchain.
     */
    fun selectPrimary(
        rows: List<CompileRow>,
        toolchain: SoongToolchainInfo,
    ): CompileRow? {
        if (rows.isEmpty()) return null
        if (rows.size == 1) return rows[0]
        val sourcePath = rows[0].source
        return selectPrimary(rows, toolchain, sourcePath)
    }

    /** @param sourcePath Source path to rank against; when non-empty it is used in place of each row's own source. */
    fun selectPrimary(
        rows: List<CompileRow>,
        toolchain: SoongToolchainInfo,
        sourcePath: String,
    ): CompileRow? {
        if (rows.isEmpty()) return null
        if (rows.size == 1) return rows[0]
        // The toolchain used for ranking is derived from the rows themselves by
        // SoongVariantRanking, not taken as passed.
        val tc = effectiveToolchain(rows, toolchain)
        val cmp = comparator(tc, sourcePath)
        // A linear scan with a strict < keeps the earliest row when two rows tie, which matches
        // the first element of the stable sort in rankVariants.
        var best = rows[0]
        for (i in 1 until rows.size) {
            val c = rows[i]
            if (cmp.compare(c, best) < 0) best = c
        }
        return best
    }

    /** All variants sorted best → worst using the same ordering as [selectPrimary]. */
    fun rankVariants(
        rows: List<CompileRow>,
        toolchain: SoongToolchainInfo,
    ): List<CompileRow> {
        // Returns a new list, so the caller never gets back the input list itself.
        if (rows.size <= 1) return rows.toList()
        val sourcePath = rows[0].source
        return rankVariants(rows, toolchain, sourcePath)
    }

    fun rankVariants(
        rows: List<CompileRow>,
        toolchain: SoongToolchainInfo,
        sourcePath: String,
    ): List<CompileRow> {
        if (rows.size <= 1) return rows.toList()
        val tc = effectiveToolchain(rows, toolchain)
        val cmp = comparator(tc, sourcePath)
        // sortedWith is stable, so rows that compare equal keep their input order.
        return rows.sortedWith(cmp)
    }

    fun comparator(
        toolchain: SoongToolchainInfo,
        sourcePath: String,
    ): Comparator<CompileRow> {
        // When this normalized path is non-empty, every row is measured against it; otherwise each
        // row falls back to its own normalized source.
        val defaultSrc = normalizeRelPath(sourcePath)
        return Comparator { a, b ->
            var c = variantArchRank(a.variant, toolchain).compareTo(variantArchRank(b.variant, toolchain))
            if (c != 0) return@Comparator c
            c = deviceArchBitWidthRank(a.variant).compareTo(deviceArchBitWidthRank(b.variant))
            if (c != 0) return@Comparator c
            c = testFuzzerBenchmarkRank(a).compareTo(testFuzzerBenchmarkRank(b))
            if (c != 0) return@Comparator c
            c = instrumentedVariantRank(a.variant).compareTo(instrumentedVariantRank(b.variant))
            if (c != 0) return@Comparator c
            val srcA =
                if (defaultSrc.isNotEmpty()) {
                    defaultSrc
                } else {
                    normalizeRelPath(a.source)
                }
            val srcB =
                if (defaultSrc.isNotEmpty()) {
                    defaultSrc
                } else {
                    normalizeRelPath(b.source)
                }
            // Example: with source "frameworks/base/core/x.cpp", moduleDir "frameworks/base"
            // scores 15 and "frameworks" scores 10, so the deeper module directory wins. An
            // unrelated directory scores -1 and ranks below an empty one, which scores 0.
            val depthA = ancestorDirectoryDepth(a.moduleDir, srcA)
            val depthB = ancestorDirectoryDepth(b.moduleDir, srcB)
            if (depthA != depthB) {
                // The operands are reversed here because a larger depth is better.
                return@Comparator depthB.compareTo(depthA)
            }
            // Shorter module names sort first, then shorter variant names.
            c = a.module.length.compareTo(b.module.length)
            if (c != 0) return@Comparator c
            c = a.variant.length.compareTo(b.variant.length)
            if (c != 0) return@Comparator c
            c = a.module.compareTo(b.module)
            if (c != 0) return@Comparator c
            // Plain string order on the module and then the variant makes the result deterministic
            // when all earlier ranks tie.
            a.variant.compareTo(b.variant)
        }
    }

    internal fun variantArchRank(
        variant: String,
        toolchain: SoongToolchainInfo,
    ): Int = SoongVariantRanking.variantArchRank(variant, toolchain)

    /** Lower = prefer: 1 for test, fuzzer or benchmark rows, 0 otherwise. */
    internal fun testFuzzerBenchmarkRank(row: CompileRow): Int = if (isTestFuzzerOrBenchmark(row)) 1 else 0

    /** Lower = prefer: 1 for instrumented variants, 0 otherwise. */
    internal fun instrumentedVariantRank(variant: String): Int = if (isInstrumentedVariant(variant)) 1 else 0

    fun isInstrumentedVariant(variant: String): Boolean = SoongVariantRanking.isInstrumentedVariant(variant)

    fun isTestFuzzerOrBenchmark(row: CompileRow): Boolean = SoongVariantRanking.isTestFuzzerOrBenchmark(row)

    /**
     * Length of the normalized [moduleDir] when it is [sourcePath] or one of its ancestors, 0 for an empty
     * module directory, -1 otherwise. Higher values are preferred.
     */
    internal fun ancestorDirectoryDepth(moduleDir: String, sourcePath: String): Int {
        val normDir = normalizeRelPath(moduleDir)
        val normSource = normalizeRelPath(sourcePath)

        if (normDir.isEmpty()) return 0
        // The "/" suffix check stops "foo" from matching a source such as "foobar/x.c".
        if (normSource != normDir && !normSource.startsWith("$normDir/")) {
            return -1
        }

        return normDir.length
    }

    /** Thin facade over [SoongVariantRanking.normalizeAndroidArchVariant]. */
    internal fun normalizeAndroidArchVariant(variant: String): String =
        SoongVariantRanking.normalizeAndroidArchVariant(variant)

    /** Lower = prefer; delegates to [SoongVariantRanking.deviceArchBitWidthRank]. */
    internal fun deviceArchBitWidthRank(variant: String): Int =
        SoongVariantRanking.deviceArchBitWidthRank(variant)

    /** Delegates to [SoongVariantRanking.effectiveToolchain]. */
    internal fun effectiveToolchain(
        rows: List<CompileRow>,
        toolchain: SoongToolchainInfo,
    ): SoongToolchainInfo = SoongVariantRanking.effectiveToolchain(rows, toolchain)

    /**
     * Turns backslashes into slashes and trims whitespace, then strips leading "./" and "/" and
     * any trailing "/". For example, " .\src\a.cpp/ " becomes "src/a.cpp".
     */
    private fun normalizeRelPath(path: String): String {
        var s = path.replace('\\', '/').trim()
        while (s.startsWith("./")) s = s.substring(2)
        while (s.startsWith("/")) s = s.substring(1)
        while (s.endsWith("/")) s = s.substring(0, s.length - 1)
        // A lone "." becomes empty, so it is treated as no directory or no source path.
        return if (s == ".") "" else s
    }
}
