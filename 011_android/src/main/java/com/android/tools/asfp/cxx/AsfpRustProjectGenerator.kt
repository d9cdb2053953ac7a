/*
 * Builds a rust-project.json description of a Soong build's Rust crates from the compile rows of a
 * ninja-derived index. `generate` runs a fixed sequence of steps: group Rust rows by module while
 * mapping each `-o` output back to its module, pick one variant per module with
 * `compareRustVariants`, locate the toolchain sysroot, add a proc_macro crate when none was
 * compiled, merge modules that share one real root file, then build crate models with deps, env,
 * cfgs and include dirs. A crate's index is its position in the sorted module list. The dep
 * pruning, dep propagation and JSON writing steps all index into that same list, and
 * `buildFinalJson` remaps the indices when it splits sysroot crates from workspace crates. Index
 * paths are resolved against the build top or the out dir by `resolvePath`, and missing roots or
 * out dirs fall back to the newest sibling variant directory on disk.
 */
package com.android.tools.asfp.cxx

import com.android.tools.asfp.ninja.CompileIndexReader
import com.android.tools.asfp.ninja.CompileRow
import com.android.tools.asfp.ninja.SoongNinjaRuleFilter
import com.android.tools.asfp.ninja.SoongToolchainInfo
import com.android.tools.asfp.ninja.SoongVariantRanking
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.charset.StandardCharsets
import java.util.TreeMap
import kotlin.io.path.extension
import kotlin.io.path.name

object AsfpRustProjectGenerator {
    /**
     * Sources that start with this prefix, or contain "/.intermediates/", count as generated
     * roots. The sibling-variant search also uses it to split a path into the intermediates part
     * and the module-relative part.
     */
    private const val INTERMEDIATES_PREFIX = "out/soong/.intermediates/"
    /**
     * Rust sources ending with this suffix are skipped while collecting rows, so such generated
     * staticlib roots never become crates.
     */
    private const val GENERATED_STATICLIB_SUFFIX = "/generated_rust_staticlib/librustlibs.rs"
    /**
     * Used by parseRowFlags when a row carries no `--edition` flag; DEFAULT_TARGET plays the same
     * role for `--target`.
     */
    private const val DEFAULT_EDITION = "2021"
    private const val DEFAULT_TARGET = "x86_64-unknown-linux-gnu"
    /**
     * Also the module name given to the proc_macro crate that synthesizeProcMacroIfNeeded creates.
     */
    private const val PROC_MACRO_SYSROOT_MODULE = "libproc_macro.rust_sysroot"
    private const val CORE_SYSROOT_MODULE = "libcore.rust_sysroot"
    private const val ALLOC_SYSROOT_MODULE = "liballoc.rust_sysroot"
    private const val STD_MODULE = "libstd"

    /**
     * Only these keys from a row's KEY=VALUE prefix are copied verbatim into a crate's env.
     * CARGO_MANIFEST_DIR is rewritten to an absolute path, and OUT_DIR is derived separately
     * through resolveEffectiveOutDir.
     */
    private val CARGO_PASSTHROUGH_ENV_KEYS: Set<String> = setOf(
        "CARGO_CRATE_NAME",
        "CARGO_PKG_NAME",
        "CARGO_PKG_VERSION",
        "CARGO_PKG_VERSION_MAJOR",
        "CARGO_PKG_VERSION_MINOR",
        "CARGO_PKG_VERSION_PATCH",
    )

    /**
     * A path segment starting with any of these is treated as a Soong variant directory. The last
     * such segment splits a path into module dir, variant and tail for findBuiltSiblingVariant and
     * findBuiltSiblingOutDir.
     */
    private val VARIANT_DIR_PREFIXES = listOf(
        "android_",
        "linux_glibc_",
        "linux_bionic_",
        "linux_musl_",
        "darwin_",
        "windows_",
    )

    /**
     * When an output file sits in one of these subdirectories, resolveEffectiveOutDir goes up one
     * more level to reach the variant directory.
     */
    private val STRIPPED_SUBDIRS = setOf("unstripped", "stripped")

    fun outputFilePath(outDir: Path): Path =
        AsfpCxxQuerySync.rustProjectJsonPath(outDir)

    /**
     * Takes the build top, reader and toolchain from the snapshot, and writes to the path
     * outputFilePath gives for outDir.
     */
    fun generate(snapshot: NinjaIndexSnapshot, outDir: Path): RustProjectGenerationResult? =
        generate(
            androidBuildTop = snapshot.androidBuildTop,
            reader = snapshot.reader,
            toolchain = snapshot.toolchain,
            outputJsonPath = outputFilePath(outDir),
            outDir = outDir,
        )

    /**
     * Returns null when the index has no Rust sources, no row passes isRustCompileRow, or no
     * module keeps an on-disk root after step 2. Otherwise the result carries the crate counts
     * read back from the JSON, the number of pruned modules, and whether the file was rewritten.
     */
    fun generate(
        androidBuildTop: Path,
        reader: CompileIndexReader,
        toolchain: SoongToolchainInfo,
        outputJsonPath: Path,
        outDir: Path = androidBuildTop.resolve("out"),
    ): RustProjectGenerationResult? {
        // Both roots are made absolute and normalized, so the Path.startsWith checks on resolved
        // paths later in the run compare paths of the same shape.
        val normalizedTop = androidBuildTop.toAbsolutePath().normalize()
        val normalizedOut = outDir.toAbsolutePath().normalize()

        val rustSources = reader.rustSources()
        if (rustSources.isEmpty()) return null

        // step 1: Reverse index + Rust rows
        val byModule = TreeMap<String, MutableList<Pair<CompileRow, ParsedRustFlags>>>()
        // Maps every `-o` path to its module, so `--extern` paths can later be turned into crate
        // indices. An output such as ".../libfoo.rlib.rsp" registers both that string and
        // ".../libfoo.rlib".
        val outputToModule = HashMap<String, String>()
        val allRustRows = ArrayList<CompileRow>()
        for (source in rustSources) {
            if (source.endsWith(GENERATED_STATICLIB_SUFFIX)) continue
            for (row in reader.lookup(source)) {
                // The rows stored for a .rs source may come from other rules; only rustc rows, or
                // rows carrying `--crate-*` or `--edition` flags, go on.
                if (!isRustCompileRow(row)) continue
                allRustRows.add(row)
                val parsed = parseRowFlags(row.flags)
                if (parsed.output.isNotEmpty()) {
                    outputToModule[parsed.output] = row.module
                    val withoutRsp = parsed.output.removeSuffix(".rsp")
                    if (withoutRsp != parsed.output) {
                        outputToModule[withoutRsp] = row.module
                    }
                }
                // Every variant row of a module is kept as a candidate together with its parsed
                // flags; step 2 reduces each list to one entry.
                byModule.getOrPut(row.module) { ArrayList() }
                    .add(row to parsed)
            }
        }
        // Reached when every source was a generated staticlib or no row was a Rust compile row.
        if (byModule.isEmpty()) return null

        // step 2. Primary Rust variant selection with ranking
        val effectiveToolchain = SoongVariantRanking.effectiveToolchain(allRustRows, toolchain)
        // TreeMap keeps modules sorted by name, and that order later becomes each crate's index.
        // The toolchain above is computed once from every Rust row and is reused by the dedupe in
        // step 5.
        val selected = TreeMap<String, Pair<CompileRow, ParsedRustFlags>>()
        var prunedUnbuiltCount = 0
        for ((modName, candidates) in byModule) {
            val (bestRow, bestParsed) = selectPrimaryRustVariant(
                normalizedTop, normalizedOut, candidates, effectiveToolchain
            )
            // When the winner's source file is missing, its source is swapped for the newest built
            // sibling variant's copy, keeping the winner's parsed flags. When there is no such
            // copy, the module is dropped and counted as pruned.
            val effectiveRow = rescueUnbuiltRootIfNeeded(
                normalizedTop, normalizedOut, bestRow
            )
            if (effectiveRow == null) { prunedUnbuiltCount++; continue }
            selected[modName] = effectiveRow to bestParsed
        }
        if (selected.isEmpty()) return null

        // step 3: Sysroot discovery
        val sysrootDir = discoverSysrootDir(normalizedTop, selected)
        // The core crate's source decides the layout. A path containing /src/stdlibs/ selects the
        // legacy layout; otherwise lib/rustlib/src/rust under the sysroot is used when that
        // directory exists. An empty string, when there is no core or std, counts as modern.
        val coreSource = (selected[CORE_SYSROOT_MODULE]
            ?: selected["libcore"] ?: selected[STD_MODULE])?.first?.source ?: ""
        val usesLegacyStdlibs = coreSource.contains("/src/stdlibs/")
        val modernSysrootSrcDir = if (!usesLegacyStdlibs && sysrootDir != null) {
            sysrootDir.resolve("lib/rustlib/src/rust").takeIf { Files.isDirectory(it) }
        } else null
        // Resolved whenever the directory exists, whatever usesLegacyStdlibs says, so
        // isSysrootModule can still classify sources found under it.
        val legacyStdlibsDir: Path? =
            sysrootDir?.resolve("src/stdlibs")?.takeIf { Files.isDirectory(it) }

        // step 4: proc_macro synthesis
        synthesizeProcMacroIfNeeded(normalizedTop, selected)

        // step 5: Root-path deduplicated
        val duplicateAliases = deduplicateByRootModule(
            normalizedTop, normalizedOut, selected, effectiveToolchain,
            modernSysrootSrcDir, legacyStdlibsDir
        )

        // Step 6 crate model build
        val sortedMods = selected.keys.toList()
        // sortedMods is read after proc_macro synthesis and the dedupe, so a synthesized
        // proc_macro gets an index and merged losers get none. Each alias then borrows its
        // winner's index, and externs naming a merged module still resolve. The capacity covers
        // both kinds of key.
        val modToIdx = HashMap<String, Int>((sortedMods.size + duplicateAliases.size) * 2)
        for (i in sortedMods.indices) modToIdx[sortedMods[i]] = i
        for ((dupMod, winnerMod) in duplicateAliases) {
            // Aliases whose winner has no index are skipped rather than given a dangling entry.
            val winnerIdx = modToIdx[winnerMod] ?: continue
            modToIdx[dupMod] = winnerIdx
        }

        // Each sysroot crate is looked up by its .rust_sysroot name first and by the plain lib
        // name second. A null here simply suppresses the matching implicit dependency below.
        val coreIdx = modToIdx[CORE_SYSROOT_MODULE] ?: modToIdx["libcore"]
        val allocIdx = modToIdx[ALLOC_SYSROOT_MODULE] ?: modToIdx["liballoc"]
        val stdIdx = modToIdx[STD_MODULE]
        val procMacroIdx = modToIdx[PROC_MACRO_SYSROOT_MODULE]
            ?: modToIdx["libproc_macro"]

        val crates = ArrayList<CrateModel>(sortedMods.size)
        for (modName in sortedMods) {
            val (row, parsed) = selected.getValue(modName)
            // resolvePath yields an absolute, normalized path, so root_module in the JSON never
            // depends on the working directory.
            val absRootPath = resolvePath(normalizedTop, normalizedOut, row.source)
            val absRoot = absRootPath.toString()
            val isProcMacro = parsed.crateType == "proc-macro"
            // Set only for proc-macro crates whose output, minus a .rsp suffix, exists as a
            // regular file. Otherwise it stays null and is serialized as JSON null.
            val procMacroDylib = if (isProcMacro && parsed.output.isNotEmpty()) {
                val outFile = parsed.output.removeSuffix(".rsp")
                resolvePath(normalizedTop, normalizedOut, outFile)
                    .takeIf { Files.isRegularFile(it) }?.toString()
            } else null

            // CARGO_* passthrough filter
            val crateEnv = LinkedHashMap<String, String>()
            // Env keys outside the passthrough set and CARGO_MANIFEST_DIR are dropped. For
            // example, CARGO_MANIFEST_DIR="$PWD/external/foo" becomes "external/foo", then
            // "<top>/external/foo".
            for ((k, v) in parsed.env) {
                when {
                    k in CARGO_PASSTHROUGH_ENV_KEYS -> crateEnv[k] = v
                    k == "CARGO_MANIFEST_DIR" -> {
                        val cleanManifestDir = stripPwdPrefix(v)
                        if (cleanManifestDir.isNotEmpty()) {
                            crateEnv[k] = normalizedTop.resolve(cleanManifestDir)
                                .toAbsolutePath().normalize().toString()
                        }
                    }
                }
            }
            // OUT_DIR is injected whenever it resolves, even if the directory doesn't exist yet
            val absOutDir = resolveEffectiveOutDir(normalizedTop, normalizedOut, parsed)
            if (absOutDir != null) crateEnv["OUT_DIR"] = absOutDir.toString()

            // This flag decides workspace membership, the include dirs, which implicit deps are
            // added, and which JSON array the crate lands in.
            val isSysroot = isSysrootModule(
                modName, row.source, modernSysrootSrcDir,
                legacyStdlibsDir, normalizedTop, normalizedOut
            )
            // A generated root lives in the out tree, so its Android.bp module directory is not
            // added as a source dir for it.
            val isGenRoot = row.source.startsWith(INTERMEDIATES_PREFIX) ||
                row.source.contains("/.intermediates/")

            // include_dirs
            val includeDirs = ArrayList<String>(3)
            // A sysroot crate gets exactly one include dir, the modern source dir when known and
            // the legacy stdlibs dir otherwise. It gets none when neither exists.
            if (isSysroot && modernSysrootSrcDir != null) {
                includeDirs.add(modernSysrootSrcDir.toString())
            } else if (isSysroot && legacyStdlibsDir != null) {
                includeDirs.add(legacyStdlibsDir.toString())
            } else {
                // moduleDir is relative to the build top and is resolved directly against it.
                if (row.moduleDir.isNotEmpty() && !isGenRoot) {
                    includeDirs.add(
                        normalizedTop.resolve(row.moduleDir)
                            .toAbsolutePath().normalize().toString()
                    )
                }
                val rootParent = absRootPath.parent?.toString() ?: ""
                // The root's parent is added only when no existing include dir already contains
                // it. With moduleDir external/foo and root external/foo/src/lib.rs,
                // external/foo/src is covered and is skipped.
                if (rootParent.isNotEmpty() &&
                    !isCoveredByIncludeDirs(rootParent, includeDirs)
                ) {
                    includeDirs.add(rootParent)
                }
                // OUT_DIR becomes an include dir only when .rs files exist within five levels of
                // it and it is not already covered.
                if (absOutDir != null && containsRsFiles(absOutDir) &&
                    !isCoveredByIncludeDirs(absOutDir.toString(), includeDirs)
                ) {
                    includeDirs.add(absOutDir.toString())
                }
            }

            // cfgs: exclude the "test" cfg, dedupe
            val cfgs = ArrayList<String>(parsed.cfgs.size)
            // Cfgs are deduplicated by exact string, keeping the order of first occurrence.
            val seenCfg = HashSet<String>()
            for (c in parsed.cfgs) {
                if (c == "test") continue
                if (seenCfg.add(c)) cfgs.add(c)
            }

            // dependencies from externs (ordered by --extern appearance)
            // dedup by extern_name
            val deps = ArrayList<CrateDep>()
            // Names in seenDepNames cover both extern names and the implicit core/alloc/std names.
            // An explicit `--extern core=...` therefore stops core from being added twice.
            val seenDepNames = HashSet<String>()
            // getValue cannot fail here, because every sorted module was given an index above.
            val selfIdx = modToIdx.getValue(modName)
            var hasStdExtern = false
            for ((ename, epath) in parsed.externs) {
                // A bare `--extern name` has no path. Only proc_macro is honoured, mapped to the
                // proc_macro sysroot crate unless this crate is that crate.
                if (epath.isEmpty()) {
                    if (ename == "proc_macro" && procMacroIdx != null &&
                        selfIdx != procMacroIdx && seenDepNames.add("proc_macro")
                    ) deps.add(CrateDep(procMacroIdx, "proc_macro"))
                    continue
                }
                // Externs that map to no selected module or alias are dropped silently.
                val depMod = resolveExternModule(epath, outputToModule, modToIdx) ?: continue
                val depIdx = modToIdx[depMod] ?: continue
                // A std dependency is noted before the self check, so later implicit edges see it
                // even when it is skipped as a self edge.
                if (depMod == STD_MODULE || ename == "std") hasStdExtern = true
                // A self edge can appear when an extern points at a module that was merged into
                // this one.
                if (depIdx == selfIdx) continue
                // The first extern with a given name wins, and deps keep `--extern` order with the
                // implicit core, alloc and std appended after.
                if (seenDepNames.add(ename)) {
                    deps.add(CrateDep(depIdx, ename))
                }
            }

            // Non-sysroot crates get implicit core/alloc deps (and std when externed);
            // std and proc_macro depend on core/alloc
            if (!isSysroot) {
                // Every workspace crate gets core and alloc whenever those crates exist, but std
                // only when one of its externs resolved to std.
                if (coreIdx != null && coreIdx != selfIdx &&
                    seenDepNames.add("core")
                ) deps.add(CrateDep(coreIdx, "core"))
                if (allocIdx != null && allocIdx != selfIdx &&
                    seenDepNames.add("alloc")
                ) deps.add(CrateDep(allocIdx, "alloc"))
                if (hasStdExtern && stdIdx != null &&
                    stdIdx != selfIdx && seenDepNames.add("std")
                ) deps.add(CrateDep(stdIdx, "std"))
            } else if (modName == STD_MODULE ||
                modName == PROC_MACRO_SYSROOT_MODULE
            ) {
                // Among sysroot crates only libstd and the proc_macro sysroot crate receive
                // implicit deps; core, alloc and the rest keep only what their externs gave them.
                if (coreIdx != null && coreIdx != selfIdx &&
                    seenDepNames.add("core")
                ) deps.add(CrateDep(coreIdx, "core"))
                if (allocIdx != null && allocIdx != selfIdx &&
                    seenDepNames.add("alloc")
                ) deps.add(CrateDep(allocIdx, "alloc"))
                // proc_macro additionally depends on std
                if (modName == PROC_MACRO_SYSROOT_MODULE &&
                    stdIdx != null && stdIdx != selfIdx &&
                    seenDepNames.add("std")
                ) deps.add(CrateDep(stdIdx, "std"))
            }

            // displayName starts as the module name; buildFinalJson replaces it with the canonical
            // name for sysroot crates.
            crates.add(
                CrateModel(
                    moduleName = modName,
                    displayName = modName,
                    rootModule = absRoot,
                    edition = parsed.edition,
                    deps = deps,
                    cfgs = cfgs,
                    target = parsed.target,
                    env = crateEnv,
                    isProcMacro = isProcMacro,
                    procMacroDylibPath = procMacroDylib,
                    includeDirs = includeDirs,
                    excludeDirs = emptyList(),
                    isWorkspaceMember = !isSysroot,
                    isSysroot = isSysroot,
                )
            )
        }

        // step 7: Union include_dirs of crates sharing a directory
        unifySharedIncludeDirs(crates)

        // step 7.5: Copy each consumer's deps onto the `_source` (or same-root)
        // crates it depends on, skipping edges that would form a cycle.
        // Runs after `unifySharedIncludeDirs`.
        propagateSourceProviderDeps(crates)

        // step 8: Serialize to rust-project.json
        val rootJson =
            buildFinalJson(crates, sysrootDir, modernSysrootSrcDir)
        // Steps 7 and 7.5 above mutate the crate models in place before serialization. Written is
        // false when the existing file already held identical bytes.
        val written = writeJsonAtomically(outputJsonPath, rootJson)

        // The counts are read back from the JSON, so they reflect the sysroot dedupe and the skips
        // in buildFinalJson rather than crates.size.
        val finalCratesCount = rootJson.getAsJsonArray("crates")?.size() ?: 0
        val finalSysrootCount = rootJson.getAsJsonObject("sysroot_project")
            ?.getAsJsonArray("crates")?.size() ?: 0
        return RustProjectGenerationResult(
            outputJsonPath,
            finalCratesCount,
            finalSysrootCount,
            prunedUnbuiltCount,
            written,
        )
    }

    // Step 2: Primary Rust Variant selection with ranking criteria

    /**
     * Select the most-likely "user-facing" variant for a given Rust module.
     * Ranking, in order:
     * - source / generated output present on disk
     * - non-test, non-instrumented
     * - variant arch priority
     * - device arch bit width
     * - linking type
     * - shorter variant name
     * - lexical order
     */
    internal fun selectPrimaryRustVariant(
        androidBuildTop: Path,
        outDir: Path,
        candidates: List<Pair<CompileRow, ParsedRustFlags>>,
        toolchain: SoongToolchainInfo,
    ): Pair<CompileRow, ParsedRustFlags> {
        // A module with a single candidate is returned without any disk checks.
        if (candidates.size == 1) return candidates[0]
        // Linear scan in which a candidate replaces the current best only when it compares
        // strictly smaller. Ties therefore keep the earlier row in index order.
        var best = candidates[0]
        for (i in 1 until candidates.size) {
            val cand = candidates[i]
            if (compareRustVariants(androidBuildTop, outDir, cand, best, toolchain) < 0) {
                best = cand
            }
        }
        return best
    }

    /**
     * Negative means a ranks ahead of b, and every criterion prefers the lower value. Each
     * criterion is consulted only when all earlier ones tie, so the result is total and
     * deterministic for distinct variant strings.
     */
    internal fun compareRustVariants(
        androidBuildTop: Path,
        outDir: Path,
        a: Pair<CompileRow, ParsedRustFlags>,
        b: Pair<CompileRow, ParsedRustFlags>,
        toolchain: SoongToolchainInfo,
    ): Int {
        // 0..3 disk existence (source file, then generated)
        val diskA = diskExistenceRank(androidBuildTop, outDir, a.first, a.second)
        // A variant whose source is missing (rank 3) loses to any variant whose source exists,
        // whatever its other criteria.
        val diskB = diskExistenceRank(androidBuildTop, outDir, b.first, b.second)
        if (diskA != diskB) return diskA.compareTo(diskB)

        // 0/1 test/sanitizer
        val sanA = testOrInstrumentedRank(a.first, a.second)
        // A test, instrumented, fuzzer or benchmark variant ranks 1 and loses to any ordinary
        // variant with the same disk rank.
        val sanB = testOrInstrumentedRank(b.first, b.second)
        if (sanA != sanB) return sanA.compareTo(sanB)

        // variant arch priority (toolchain-driven)
        val archA = SoongVariantRanking.variantArchRank(a.first.variant, toolchain)
        // The rank values come from SoongVariantRanking and are only compared here, the lower one
        // winning.
        val archB = SoongVariantRanking.variantArchRank(b.first.variant, toolchain)
        if (archA != archB) return archA.compareTo(archB)

        // device arch bit width
        val bitA = SoongVariantRanking.deviceArchBitWidthRank(a.first.variant)
        // Only consulted when the arch ranks tie; as above, the lower value wins.
        val bitB = SoongVariantRanking.deviceArchBitWidthRank(b.first.variant)
        if (bitA != bitB) return bitA.compareTo(bitB)

        // 0/1/2/3 linking type (prefer std-backed)
        val linkA = linkageRank(a.first.variant)
        val linkB = linkageRank(b.first.variant)
        if (linkA != linkB) return linkA.compareTo(linkB)

        // shorter variant name
        val lenCmp = a.first.variant.length.compareTo(b.first.variant.length)
        // Between equal-length variants with every earlier rank tied, plain string order decides
        // below.
        if (lenCmp != 0) return lenCmp

        // lexical order
        return a.first.variant.compareTo(b.first.variant)
    }

    /**
     * Ranks 0 to 3. Rank 0 means the source exists and either the gen dir holds .rs files or there
     * is no gen dir. Rank 1 means the gen dir exists but holds no .rs files, rank 2 means the gen
     * dir is missing, and rank 3 means the source itself is missing.
     */
    private fun diskExistenceRank(
        androidBuildTop: Path,
        outDir: Path,
        row: CompileRow,
        parsed: ParsedRustFlags,
    ): Int {
        val path = resolvePath(androidBuildTop, outDir, row.source)
        val srcExists = Files.isRegularFile(path)
        if (!srcExists) return 3
        // A row without a gen dir has nothing generated to wait for, so it gets the best rank.
        val genDir = parsed.genDir ?: return 0
        val absGen = resolvePath(androidBuildTop, outDir, genDir)
        return when {
            containsRsFiles(absGen) -> 0
            Files.isDirectory(absGen) -> 1
            else -> 2
        }
    }

    /**
     * Returns 1 when the row was compiled with `--test` or SoongVariantRanking marks its variant
     * or row as instrumented, test, fuzzer or benchmark; otherwise 0.
     */
    private fun testOrInstrumentedRank(row: CompileRow, parsed: ParsedRustFlags): Int =
        if (parsed.isTest ||
            SoongVariantRanking.isInstrumentedVariant(row.variant) ||
            SoongVariantRanking.isTestFuzzerOrBenchmark(row)
        ) 1 else 0

    /**
     * Checks run in order. "..._rlib_rlib-std" gives 0 even though it also contains "_rlib",
     * "..._dylib" gives 1, "..._rlib_rlib-core" gives 3 because the third case excludes it, and
     * any other variant gives 2.
     */
    private fun linkageRank(variant: String): Int = when {
        // Strongly prefer std linked rust_library
        "rlib_rlib-std" in variant -> 0
        "_dylib" in variant -> 1
        "_rlib" in variant && "rlib-core" !in variant -> 2
        "rlib-core" in variant -> 3
        else -> 2
    }

    // ---- Step 1: Rust flag parsing -------------------------------------------

    /**
     * Parse a compile row's flag tokens into a structured view.
     * Handles:
     * - Positional env prefix `KEY=VALUE KEY2=VALUE2 ... -o ...`
     * - Long flags `--extern=` and split `--extern X=Y`
     * - `--cfg=` and split `--cfg X`
     * - `--edition=` / split
     * - `--crate-name`, `--crate-type`, `--target`, `--test`
     */
    internal fun parseRowFlags(flags: List<String>): ParsedRustFlags {
        // Env entries keep their prefix order. A repeated key keeps the last value but its first
        // position.
        val env = LinkedHashMap<String, String>()
        var output = ""
        val externs = ArrayList<Pair<String, String>>()
        val cfgs = ArrayList<String>()
        // Edition and target keep these defaults unless a flag overrides them. Later occurrences
        // of edition, target, crate name or crate type overwrite earlier ones, while externs and
        // cfgs accumulate.
        var edition = DEFAULT_EDITION
        var crateName = ""
        var crateType = ""
        var target = DEFAULT_TARGET
        var isTest = false

        var i = 0
        val n = flags.size

        // Tokens before the first `-o` are only scanned for `KEY=VALUE` env
        // assignments; flag parsing starts at `-o`.
        while (i < n) {
            val tok = flags[i]
            // A row without any "-o" token is scanned only for env assignments, so its output,
            // externs and cfgs stay empty.
            if (tok == "-o") break
            val eqIdx = tok.indexOf('=')
            // eqIdx > 0 rejects tokens starting with '='. "CARGO_PKG_NAME=foo" becomes an env
            // entry, while "rustc" and "--cfg=x" are ignored because they have no '=' or their key
            // is not an identifier.
            if (eqIdx > 0 && isEnvVarName(tok, eqIdx)) {
                env[tok.substring(0, eqIdx)] = tok.substring(eqIdx + 1)
            }
            i++
        }

        while (i < n) {
            val tok = flags[i]
            // Two-token forms need a following token. A trailing "-o" or "--cfg" falls through to
            // the last branch, and unrecognised tokens, including the values of unrecognised
            // flags, are skipped one at a time.
            when {
                tok == "-o" && i + 1 < n -> {
                    output = flags[i + 1]; i += 2
                }

                tok == "--extern" && i + 1 < n -> {
                    // Both the split and the `=` forms share parseExternSpec, so they yield
                    // identical name/path pairs.
                    parseExternSpec(flags[i + 1], externs); i += 2
                }

                tok.startsWith("--extern=") -> {
                    parseExternSpec(tok.substring("--extern=".length), externs); i++
                }

                tok == "--cfg" && i + 1 < n -> {
                    // One pair of surrounding single quotes is removed: 'feature="std"' becomes
                    // feature="std", while an unquoted value is kept as is.
                    cfgs.add(stripSingleQuotes(flags[i + 1])); i += 2
                }

                tok.startsWith("--cfg=") -> {
                    cfgs.add(stripSingleQuotes(tok.substring("--cfg=".length))); i++
                }

                tok == "--edition" && i + 1 < n -> {
                    edition = flags[i + 1]; i += 2
                }

                tok.startsWith("--edition=") -> {
                    edition = tok.substring("--edition=".length); i++
                }

                tok == "--crate-name" && i + 1 < n -> {
                    crateName = flags[i + 1]; i += 2
                }

                tok.startsWith("--crate-name=") -> {
                    crateName = tok.substring("--crate-name=".length); i++
                }

                tok == "--crate-type" && i + 1 < n -> {
                    crateType = flags[i + 1]; i += 2
                }

                tok.startsWith("--crate-type=") -> {
                    crateType = tok.substring("--crate-type=".length); i++
                }

                tok == "--target" && i + 1 < n -> {
                    target = flags[i + 1]; i += 2
                }

                tok.startsWith("--target=") -> {
                    target = tok.substring("--target=".length); i++
                }

                tok == "--test" -> {
                    isTest = true; i++
                }

                else -> i++
            }
        }

        return ParsedRustFlags(
            env = env,
            output = output,
            externs = externs,
            cfgs = cfgs,
            edition = edition,
            crateName = crateName,
            crateType = crateType,
            target = target,
            isTest = isTest,
        )
    }

    private fun parseExternSpec(rawSpec: String, externs: MutableList<Pair<String, String>>) {
        // A leading "force:" is dropped first. "foo=out/libfoo.rlib" yields ("foo",
        // "out/libfoo.rlib"); "proc_macro" yields ("proc_macro", ""), which generate treats as a
        // bare extern.
        val spec = rawSpec.removePrefix("force:")
        val eqIdx = spec.indexOf('=')
        if (eqIdx >= 0) {
            externs.add(spec.substring(0, eqIdx) to spec.substring(eqIdx + 1))
        } else {
            externs.add(spec to "")
        }
    }

    /** True if the key before `=` is an ASCII identifier (letters, digits, `_`, not starting with a digit). */
    private fun isEnvVarName(token: String, eqIdx: Int): Boolean {
        // The caller guarantees eqIdx > 0, so token[0] exists and lies before the '='.
        val first = token[0]
        if (!(first in 'A'..'Z' || first in 'a'..'z' || first == '_')) return false
        for (k in 1 until eqIdx) {
            val ch = token[k]
            if (!(ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch == '_')) return false
        }
        return true
    }

    private fun stripSingleQuotes(s: String): String =
        if (s.length >= 2 && s.startsWith("'") && s.endsWith("'")) s.substring(1, s.length - 1) else s

    /**
     * After trimming, each prefix is removed at most once, in this order: "$PWD/", then "${PWD}/",
     * then "./". For example "$PWD/./a/b" becomes "a/b".
     */
    private fun stripPwdPrefix(path: String): String =
        path.trim().removePrefix("\$PWD/").removePrefix("\${PWD}/").removePrefix("./")

    /**
     * The compiler string only needs to contain "rustc" somewhere, so a path ending in /bin/rustc
     * also passes.
     */
    private fun isRustCompileRow(row: CompileRow): Boolean {
        if (!row.source.endsWith(".rs")) return false
        if ("rustc" !in row.compiler) {
            // fallback: any `--crate-*` or `--edition` flag marks the row as Rust.
            for (f in row.flags) {
                if (f.startsWith("--crate-") || f.startsWith("--edition")) return true
            }
            return false
        }
        return true
    }

    // ---- Step 6 helpers: extern resolution ----------------------------------

    private fun resolveExternModule(
        epath: String,
        outputToModule: Map<String, String>,
        modToIdx: Map<String, Int>,
    ): String? {
        // First, try the outputs reverse index
        val direct = outputToModule[epath] ?: outputToModule[epath.removeSuffix(".rsp")]
        // The output index also holds outputs of modules dropped in step 2 or merged in step 5.
        // The modToIdx check keeps only names that still have a crate, aliases included.
        if (direct != null && direct in modToIdx) return direct

        // Second, fall back Soong intermediates rule
        val extracted = SoongNinjaRuleFilter.extractModule(epath, emptyMap())
        // The module name is pulled from the path's Soong intermediates layout, and only a name
        // that has a crate index is accepted.
        if (extracted.isNotEmpty() && extracted in modToIdx) return extracted

        // Third, prebuilt libstd rlib special case
        if (epath.contains("libstd-") && epath.endsWith(".rlib") &&
            STD_MODULE in modToIdx
        ) return STD_MODULE
        return null
    }

    // ---- Path resolution ----------------------------------------------------

    private fun resolvePath(
        androidBuildTop: Path,
        outDir: Path,
        pathStr: String,
    ): Path {
        // Backslashes become slashes first. An absolute Unix path or a Windows drive path such as
        // "C:/x" is only normalized.
        val trimmed = pathStr.trim().replace("\\", "/")
        if (trimmed.startsWith("/") || (trimmed.length > 2 && trimmed[1] == ':' && trimmed[2] == '/')) {
            return Path.of(trimmed).normalize()
        }
        // This check runs before the intermediates checks, so "out/soong/.intermediates/a" becomes
        // outDir/soong/.intermediates/a; ".intermediates/a" also lands under outDir/soong.
        if (trimmed.startsWith("out/")) {
            return outDir.resolve(trimmed.substring("out/".length)).toAbsolutePath().normalize()
        }
        if (trimmed.startsWith(".intermediates/")) {
            return outDir.resolve("soong").resolve(trimmed).toAbsolutePath().normalize()
        }
        // Any prefix before "/.intermediates/" is discarded. "foo/out/soong/.intermediates/a/b"
        // becomes outDir/soong/.intermediates/a/b, and every other relative path resolves under
        // the build top.
        if ("/.intermediates/" in trimmed) {
            val idx = trimmed.indexOf("/.intermediates/")
            return outDir.resolve("soong/.intermediates")
                .resolve(trimmed.substring(idx + "/.intermediates/".length))
                .toAbsolutePath().normalize()
        }
        return androidBuildTop.resolve(trimmed).toAbsolutePath().normalize()
    }

    /**
     * Picks an effective source path that is actually present on disk,
     * or `null` if no viable sibling exists and root should be abandoned.
     */
    private fun rescueUnbuiltRootIfNeeded(
        androidBuildTop: Path,
        outDir: Path,
        row: CompileRow,
    ): CompileRow? {
        val path = resolvePath(androidBuildTop, outDir, row.source)
        // A source that is already present is returned as the same row instance.
        if (Files.isRegularFile(path)) return row
        val rescued = findBuiltSiblingVariant(androidBuildTop, outDir, row.source)
            ?: return null
        // Only source changes; module, variant, compiler and flags stay those of the selected
        // variant.
        return row.copy(source = rescued)
    }

    private fun resolveEffectiveOutDir(
        androidBuildTop: Path,
        outDir: Path,
        parsed: ParsedRustFlags,
    ): Path? {
        // A gen dir from the env takes precedence. When neither it nor any sibling holds .rs
        // files, the resolved gen dir is still returned, so OUT_DIR is set even if it is empty or
        // missing.
        parsed.genDir?.let { genRel ->
            val absGen = resolvePath(androidBuildTop, outDir, genRel)
            if (containsRsFiles(absGen)) return absGen
            return findBuiltSiblingOutDir(androidBuildTop, outDir, genRel)
                ?.let { resolvePath(androidBuildTop, outDir, it) }
                ?: absGen
        }
        val outPath = parsed.output
        // An output outside the intermediates tree yields no derived OUT_DIR at all.
        if (!(outPath.startsWith(INTERMEDIATES_PREFIX) || "/.intermediates/" in outPath)) {
            return null
        }
        val parent = Path.of(outPath).parent ?: return null
        // For "out/soong/.intermediates/ext/foo/android_x86_64_rlib/unstripped/libfoo.rlib" the
        // parent is "unstripped", so the variant dir is ".../android_x86_64_rlib" and the default
        // out dir is ".../android_x86_64_rlib/out".
        val variantDir = if (parent.name in STRIPPED_SUBDIRS) parent.parent ?: return null else parent
        val defaultRelOut = variantDir.resolve("out").toString().replace('\\', '/')
        val absDefaultOut = resolvePath(androidBuildTop, outDir, defaultRelOut)
        if (containsRsFiles(absDefaultOut)) return absDefaultOut
        return findBuiltSiblingOutDir(androidBuildTop, outDir, defaultRelOut)
            ?.let { resolvePath(androidBuildTop, outDir, it) }
            ?: absDefaultOut
    }

    // ---- Sibling variant fallback -------------------------------------------

    private fun splitIntermediatesPrefix(relPath: String): Pair<String, String>? {
        // The returned prefix keeps its trailing slash. "x/.intermediates/a/b" yields
        // ("x/.intermediates/", "a/b"), and the full out/soong prefix is tried before the shorter
        // forms.
        if (relPath.startsWith(INTERMEDIATES_PREFIX)) {
            return INTERMEDIATES_PREFIX to relPath.substring(INTERMEDIATES_PREFIX.length)
        }
        if (relPath.startsWith(".intermediates/")) {
            return ".intermediates/" to relPath.substring(".intermediates/".length)
        }
        val marker = "/.intermediates/"
        val idx = relPath.indexOf(marker)
        if (idx < 0) return null
        val endIdx = idx + marker.length
        return relPath.substring(0, endIdx) to relPath.substring(endIdx)
    }

    /**
     * For ".../.intermediates/ext/foo/android_arm64_rlib/src/lib.rs" the module dir is
     * ".../ext/foo" and the tail is "src/lib.rs". Each child directory of the module dir is then
     * probed for that tail, and the relative path of the best hit is returned.
     */
    internal fun findBuiltSiblingVariant(
        androidBuildTop: Path,
        outDir: Path,
        relPath: String,
    ): String? {
        val (intermediatesPrefix, afterPrefix) = splitIntermediatesPrefix(relPath) ?: return null
        val parts = afterPrefix.split('/')
        // At least a module segment, a variant segment and a file are needed.
        if (parts.size < 3) return null
        // The deepest segment that looks like a variant is used. It must not be the first segment,
        // since a module dir is needed before it, and a tail must follow it.
        val variantIdx = (parts.indices).lastOrNull { idx ->
            VARIANT_DIR_PREFIXES.any { parts[idx].startsWith(it) }
        } ?: -1
        if (variantIdx <= 0 || variantIdx + 1 >= parts.size) return null
        val moduleRelDir = intermediatesPrefix + parts.subList(0, variantIdx).joinToString("/")
        val tail = parts.subList(variantIdx + 1, parts.size).joinToString("/")
        val moduleBase = resolvePath(androidBuildTop, outDir, moduleRelDir)
        if (!Files.isDirectory(moduleBase)) return null
        // The newest modification time wins and equal times go to the lexically smaller path. An
        // unreadable time counts as 0, which still beats the Long.MIN_VALUE start.
        var bestMtime = Long.MIN_VALUE
        var bestRel: String? = null
        // An exception while listing the directory discards any partial best and yields null.
        return try {
            Files.newDirectoryStream(moduleBase).use { stream ->
                for (candDir in stream) {
                    val candTarget = candDir.resolve(tail)
                    if (!Files.isRegularFile(candTarget)) continue
                    val mtime = try {
                        Files.getLastModifiedTime(candTarget).toMillis()
                    } catch (_: IOException) {
                        0L
                    }
                    val relCandidate = "$moduleRelDir/${candDir.fileName}/$tail"
                    val currentBest = bestRel
                    if (currentBest == null || mtime > bestMtime ||
                        (mtime == bestMtime && relCandidate < currentBest)
                    ) {
                        bestMtime = mtime
                        bestRel = relCandidate
                    }
                }
            }
            bestRel
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Differs from findBuiltSiblingVariant in three ways: two segments suffice, an empty tail
     * makes each variant directory itself the candidate, and a candidate qualifies only if it
     * holds .rs files within five levels. Ties are broken the same way, and mtimes are taken from
     * the directory.
     */
    internal fun findBuiltSiblingOutDir(
        androidBuildTop: Path,
        outDir: Path,
        relOutDir: String,
    ): String? {
        val (intermediatesPrefix, afterPrefix) = splitIntermediatesPrefix(relOutDir) ?: return null
        val parts = afterPrefix.split('/')
        if (parts.size < 2) return null
        val variantIdx = (parts.indices).lastOrNull { idx ->
            VARIANT_DIR_PREFIXES.any { parts[idx].startsWith(it) }
        } ?: -1
        if (variantIdx <= 0) return null
        val moduleRelDir = intermediatesPrefix + parts.subList(0, variantIdx).joinToString("/")
        val tail = if (variantIdx + 1 < parts.size) {
            parts.subList(variantIdx + 1, parts.size).joinToString("/")
        } else ""
        val moduleBase = resolvePath(androidBuildTop, outDir, moduleRelDir)
        if (!Files.isDirectory(moduleBase)) return null
        var bestMtime = Long.MIN_VALUE
        var bestRel: String? = null
        return try {
            Files.newDirectoryStream(moduleBase).use { stream ->
                for (candDir in stream) {
                    val targetDir = if (tail.isNotEmpty()) candDir.resolve(tail) else candDir
                    if (!containsRsFiles(targetDir)) continue
                    val mtime = try {
                        Files.getLastModifiedTime(targetDir).toMillis()
                    } catch (_: IOException) {
                        0L
                    }
                    val relCandidate = if (tail.isNotEmpty()) "$moduleRelDir/${candDir.fileName}/$tail"
                    else "$moduleRelDir/${candDir.fileName}"
                    val currentBest = bestRel
                    if (currentBest == null || mtime > bestMtime ||
                        (mtime == bestMtime && relCandidate < currentBest)
                    ) {
                        bestMtime = mtime
                        bestRel = relCandidate
                    }
                }
            }
            bestRel
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The walk covers the directory and up to five levels below it and stops at the first .rs
     * file. Any walk error yields false, and use closes the stream.
     */
    internal fun containsRsFiles(dir: Path): Boolean {
        if (!Files.isDirectory(dir)) return false
        return try {
            Files.walk(dir, 5).use { stream ->
                stream.anyMatch { p -> Files.isRegularFile(p) && p.extension == "rs" }
            }
        } catch (_: Exception) {
            false
        }
    }

    // ---- Step 3: Sysroot discovery ------------------------------------------

    private fun discoverSysrootDir(
        androidBuildTop: Path,
        selected: Map<String, Pair<CompileRow, ParsedRustFlags>>,
    ): Path? {
        // First: rustc field derivation
        for ((row, _) in selected.values) {
            // Modules are visited in sorted name order, and a bare "rustc" is skipped because it
            // gives no path to derive from.
            if (row.compiler.isEmpty() ||
                row.compiler == "rustc"
            ) continue
            // The compiler field is split on spaces, so a wrapper command still exposes its rustc
            // path. A relative path resolves against the build top: "tools/bin/rustc" gives
            // "<top>/tools", which is returned if it is a directory.
            for (tok in row.compiler.split(' ')) {
                if (tok.endsWith("/bin/rustc")) {
                    val rustcPath = Path.of(tok)
                    val absRustc = if (rustcPath.isAbsolute) rustcPath.normalize()
                    else androidBuildTop.resolve(rustcPath).toAbsolutePath().normalize()
                    val sysroot = absRustc.parent?.parent
                    if (sysroot != null && Files.isDirectory(sysroot)) return sysroot
                }
            }
        }
        // backup: libcore root path tail derivation
        val coreRow = selected[CORE_SYSROOT_MODULE]?.first ?: selected["libcore"]?.first
        if (coreRow != null) {
            val src = coreRow.source
            // Fallback that cuts the core source at the layout marker.
            // "p/lib/rustlib/src/rust/library/core/src/lib.rs" gives "<top>/p"; an index above 0
            // ensures the prefix is not empty.
            val modernIdx = src.indexOf("/lib/rustlib/src/rust/")
            if (modernIdx > 0) {
                val candidate = androidBuildTop.resolve(src.substring(0, modernIdx))
                    .toAbsolutePath().normalize()
                if (Files.isDirectory(candidate)) return candidate
            }
            val legacyIdx = src.indexOf("/src/stdlibs/")
            if (legacyIdx > 0) {
                val candidate = androidBuildTop.resolve(src.substring(0, legacyIdx))
                    .toAbsolutePath().normalize()
                if (Files.isDirectory(candidate)) return candidate
            }
        }
        return null
    }

    // ---- Step 4: proc_macro synthesis ---------------------------------------

    private fun synthesizeProcMacroIfNeeded(
        androidBuildTop: Path,
        selected: MutableMap<String, Pair<CompileRow, ParsedRustFlags>>,
    ) {
        // Nothing is added when either proc_macro module name is already selected, or when there
        // is no core crate to copy settings from.
        if (PROC_MACRO_SYSROOT_MODULE in selected) return
        if ("libproc_macro" in selected) return
        val coreEntry = selected[CORE_SYSROOT_MODULE] ?: selected["libcore"] ?: return
        val (coreRow, coreParsed) = coreEntry
        val coreSrcPath = Path.of(coreRow.source)
        // Three parents up from ".../library/core/src/lib.rs" is ".../library", so the candidate
        // root is ".../library/proc_macro/src/lib.rs". A shorter source path returns early.
        val libraryDir = coreSrcPath.parent?.parent?.parent ?: return
        val procMacroSrcRel = libraryDir.resolve("proc_macro/src/lib.rs")
            .toString().replace('\\', '/')
        // Existence is checked against the build top only; without the file no crate is
        // synthesized.
        val path = androidBuildTop.resolve(procMacroSrcRel)
        if (!Files.isRegularFile(path)) return

        // The row copies variant, module type and compiler from core but has no flags, so the
        // crate gets no externs, env or output of its own.
        val pmRow = CompileRow(
            source = procMacroSrcRel,
            module = PROC_MACRO_SYSROOT_MODULE,
            variant = coreRow.variant,
            moduleType = coreRow.moduleType,
            moduleDir = libraryDir.resolve("proc_macro").toString().replace('\\', '/'),
            compiler = coreRow.compiler,
            flags = emptyList(),
            0,
        )
        // The crate type "rlib" keeps the synthesized crate from being marked as a proc-macro
        // crate itself.
        val pmParsed = ParsedRustFlags(
            env = emptyMap(),
            output = "",
            externs = emptyList(),
            cfgs = emptyList(),
            edition = coreParsed.edition,
            crateName = "proc_macro",
            crateType = "rlib",
            target = coreParsed.target,
            isTest = false,
        )
        selected[PROC_MACRO_SYSROOT_MODULE] = pmRow to pmParsed
    }

    // ---- Sysroot and classification helpers ---------------------------------

    private fun isSysrootModule(
        moduleName: String,
        sourceRelPath: String,
        modernSysrootSrcDir: Path?,
        legacyStdlibsDir: Path?,
        androidBuildTop: Path,
        outDir: Path,
    ): Boolean {
        // "test" and "getopts", in any naming form, always count as workspace crates, even when
        // their sources live under the sysroot.
        val canon = canonicalSysrootName(moduleName)
        if (canon == "test" || canon == "getopts") return false
        if (moduleName.endsWith(".rust_sysroot") ||
            moduleName.endsWith(".rust_toolchain") ||
            moduleName == STD_MODULE ||
            moduleName == "prebuilt_libstd" ||
            moduleName == "libproc_macro"
        ) return true
        // Modules not recognised by name are classified by location: a resolved source inside the
        // modern or legacy source dir marks a sysroot crate.
        val absSource = resolvePath(androidBuildTop, outDir, sourceRelPath)
        if (modernSysrootSrcDir != null && absSource.startsWith(modernSysrootSrcDir)) return true
        if (legacyStdlibsDir != null && absSource.startsWith(legacyStdlibsDir)) return true
        return false
    }

    /**
     * Examples: "libcore.rust_sysroot" gives "core", "prebuilt_libstd" gives "std", "libstd" gives
     * "std", and "lib" stays "lib" because a bare prefix is kept.
     */
    private fun canonicalSysrootName(displayName: String): String {
        var dn = displayName
        when {
            dn.endsWith(".rust_sysroot") -> dn = dn.removeSuffix(".rust_sysroot")
            dn.endsWith(".rust_toolchain") -> dn = dn.removeSuffix(".rust_toolchain")
        }
        if (dn == "prebuilt_libstd") return "std"
        if (dn.startsWith("lib") && dn.length > 3) dn = dn.substring(3)
        return dn
    }

    /**
     * Path.startsWith compares whole name segments, so "/a/foo" covers "/a/foo/src" but not
     * "/a/foobar".
     */
    private fun isCoveredByIncludeDirs(candidateDir: String, includeDirs: List<String>): Boolean {
        val candidate = Path.of(candidateDir)
        return includeDirs.any { candidate.startsWith(Path.of(it)) }
    }

    // ---- Step 7: include_dirs unification -----------------------------------

    /**
     * Groups non-sysroot crates that share any include dir (transitively) and
     * gives every crate in a group the union of the group's `include_dirs`.
     * Sysroot crates are skipped.
     */
    private fun unifySharedIncludeDirs(crates: List<CrateModel>) {
        // Union-find over crate positions. Only identical include-dir strings link crates, since
        // nested directories are not compared. Merged lists follow ascending crate order with
        // first occurrences kept, and each member's list is replaced rather than mutated.
        val n = crates.size
        val parent = IntArray(n) { it }
        val dirOwner = HashMap<String, Int>()
        for (idx in crates.indices) {
            val c = crates[idx]
            if (c.isSysroot) continue
            for (inc in c.includeDirs) {
                val prev = dirOwner.putIfAbsent(inc, idx)
                if (prev != null) union(parent, prev, idx)
            }
        }
        val groups = HashMap<Int, MutableList<Int>>()
        for (idx in crates.indices) {
            if (crates[idx].isSysroot) continue
            groups.getOrPut(find(parent, idx)) { ArrayList() }.add(idx)
        }
        for (indices in groups.values) {
            if (indices.size <= 1) continue
            val merged = LinkedHashSet<String>()
            for (idx in indices) merged.addAll(crates[idx].includeDirs)
            val mergedList = merged.toList()
            for (idx in indices) crates[idx].includeDirs = mergedList
        }
    }

    // ---- Step 5: Same root_module dedupe and merge --------------------------

    /**
     * Groups non-sysroot modules whose source resolves to the same real path
     * (e.g. the same file reached through a symlink or a module alias).
     *
     * The best-ranked owner keeps the root and absorbs the others' env,
     * externs and cfgs; the others are removed and returned as aliases of it.
     */
    private fun deduplicateByRootModule(
        androidBuildTop: Path,
        outDir: Path,
        selected: MutableMap<String, Pair<CompileRow, ParsedRustFlags>>,
        toolchain: SoongToolchainInfo,
        modernSysrootSrcDir: Path?,
        legacyStdlibsDir: Path?,
    ): Map<String, String> {
        // Groups keep first-seen order, which is the sorted module order of selected; sysroot
        // modules never enter a group.
        val byRoot = LinkedHashMap<String, MutableList<Pair<String, Pair<CompileRow, ParsedRustFlags>>>>()
        for ((modName, entry) in selected) {
            if (isSysrootModule(modName, entry.first.source, modernSysrootSrcDir, legacyStdlibsDir, androidBuildTop, outDir)) continue
            val resolvedPath = resolvePath(androidBuildTop, outDir, entry.first.source)
            // toRealPath resolves symlinks and needs the file to exist. A missing file falls back
            // to its normalized string, so two missing roots group only when spelled the same.
            val absRoot = try {
                resolvedPath.toRealPath().toString()
            } catch (_: IOException) {
                resolvedPath.toAbsolutePath().normalize().toString()
            }
            byRoot.getOrPut(absRoot) { ArrayList(2) }.add(modName to entry)
        }
        val aliases = HashMap<String, String>()
        for (group in byRoot.values) {
            if (group.size <= 1) continue
            var best = group[0]
            for (i in 1 until group.size) {
                val cand = group[i]
                if (compareRootModuleOwners(androidBuildTop, outDir, cand, best, toolchain) < 0) {
                    best = cand
                }
            }
            val (winnerMod, winnerEntry) = best
            val (winnerRow, winnerParsed) = winnerEntry

            // The winner's own values take precedence. Losers only add env keys that are missing,
            // externs with new names and cfgs with new values, in group order.
            val mergedEnv = LinkedHashMap<String, String>(winnerParsed.env)
            val mergedExterns = ArrayList<Pair<String, String>>(winnerParsed.externs)
            val seenExternNames = HashSet<String>()
            for (item in mergedExterns) seenExternNames.add(item.first)
            val mergedCfgs = ArrayList<String>(winnerParsed.cfgs)
            val seenCfgs = HashSet<String>(mergedCfgs)

            for ((modName, entry) in group) {
                if (modName == winnerMod) continue
                val loserParsed = entry.second
                for ((k, v) in loserParsed.env) mergedEnv.putIfAbsent(k, v)
                for (ext in loserParsed.externs) {
                    if (seenExternNames.add(ext.first)) mergedExterns.add(ext)
                }
                for (cfg in loserParsed.cfgs) {
                    if (seenCfgs.add(cfg)) mergedCfgs.add(cfg)
                }

                // Removal changes the caller's map, so losers get no crate index and are reachable
                // only through the returned alias map.
                selected.remove(modName)
                aliases[modName] = winnerMod
            }

            // The winner keeps its row but gets the merged flags, so its crate model sees the
            // union of the group's externs and cfgs.
            selected[winnerMod] = winnerRow to winnerParsed.copy(
                env = mergedEnv,
                externs = mergedExterns,
                cfgs = mergedCfgs,
            )
        }
        return aliases
    }

    /**
     * Name-based checks run before the variant comparison. "libfoo" beats "libfoo_Test" when both
     * rank the same as test or instrumented, because "test" is matched case-insensitively.
     */
    private fun compareRootModuleOwners(
        androidBuildTop: Path,
        outDir: Path,
        a: Pair<String, Pair<CompileRow, ParsedRustFlags>>,
        b: Pair<String, Pair<CompileRow, ParsedRustFlags>>,
        toolchain: SoongToolchainInfo,
    ): Int {
        val sanA = testOrInstrumentedRank(a.second.first, a.second.second)
        val sanB = testOrInstrumentedRank(b.second.first, b.second.second)
        if (sanA != sanB) return sanA.compareTo(sanB)

        val nameTestA = if (a.first.contains("test", ignoreCase = true)) 1 else 0
        val nameTestB = if (b.first.contains("test", ignoreCase = true)) 1 else 0
        if (nameTestA != nameTestB) return nameTestA.compareTo(nameTestB)

        val varCmp = compareRustVariants(androidBuildTop, outDir, a.second, b.second, toolchain)
        if (varCmp != 0) return varCmp

        val lenCmp = a.first.length.compareTo(b.first.length)
        if (lenCmp != 0) return lenCmp
        return a.first.compareTo(b.first)
    }

    /**
     * Prunes cyclic deps, then repeatedly (until nothing changes, at most
     * `crates.size` passes) copies each consumer's deps onto the non-sysroot
     * crates it depends on whose root module contains `_source` or equals the
     * consumer's root module. Deps that would create a cycle are skipped.
     */
    private fun propagateSourceProviderDeps(crates: List<CrateModel>) {
        // After pruning, no crate lies on a cycle. Every dep added below is checked first, so the
        // graph stays acyclic while deps are copied.
        pruneCyclicDeps(crates)

        var changed = true
        var pass = 0
        // Passes repeat while any dep was added, capped at the crate count, so the loop always
        // ends.
        while (changed && pass++ < crates.size) {
            changed = false
            for (consumer in crates) {
                val cDeps = ArrayList(consumer.deps)
                // Iterates a snapshot of the consumer's deps, so deps the consumer itself gains as
                // a provider during this pass are not seen until the next one.
                for (d in cDeps) {
                    val provIdx = d.crateIndex
                    if (provIdx !in crates.indices) continue
                    val prov = crates[provIdx]
                    if (prov.isSysroot) continue
                    // A provider is a non-sysroot dep whose root path contains "_source" or equals
                    // the consumer's root. With A depending on B (".../foo_source/lib.rs") and
                    // core, B gains core unless it already has a dep named core or core can reach
                    // B.
                    if (!(prov.rootModule.contains("_source") ||
                            prov.rootModule == consumer.rootModule)
                    ) continue
                    val provSeen = HashSet<String>()
                    for (item in prov.deps) provSeen.add(item.name)
                    for (cd in cDeps) {
                        // A provider is never given a dependency on itself.
                        if (cd.crateIndex == provIdx) continue
                        // skip deps that would create a cycle through the provider
                        if (canReachCrate(crates, cd.crateIndex, provIdx)) continue
                        // Names already present on the provider win, so a copied dep never shadows
                        // one the provider declared.
                        if (provSeen.add(cd.name)) {
                            prov.deps.add(cd)
                            changed = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes dependencies that point back to the owner crate or from which
     * the owner crate can be reached again.
     */
    private fun pruneCyclicDeps(crates: List<CrateModel>) {
        // Crates are processed in index order against the partly pruned graph. With 0→1 and 1→0,
        // crate 0 drops its edge first; crate 1 then keeps its edge because 0 no longer reaches 1.
        for (idx in crates.indices) {
            val crate = crates[idx]
            if (crate.deps.isEmpty()) continue
            val kept = ArrayList<CrateDep>(crate.deps.size)
            for (dep in crate.deps) {
                if (dep.crateIndex == idx) continue
                if (canReachCrate(crates, dep.crateIndex, idx)) continue
                kept.add(dep)
            }
            if (kept.size == crate.deps.size) continue
            crate.deps.clear()
            crate.deps.addAll(kept)
        }
    }

    /**
     * Iterative depth-first search. A crate is pushed only once thanks to visited, so a stack of
     * crates.size entries is enough; out-of-range indices are skipped, and start equal to target
     * counts as reachable.
     */
    private fun canReachCrate(crates: List<CrateModel>, startIdx: Int, targetIdx: Int): Boolean {
        if (startIdx == targetIdx) return true
        if (startIdx !in crates.indices || targetIdx !in crates.indices) return false
        val visited = BooleanArray(crates.size)
        val stack = IntArray(crates.size)
        var top = 0
        visited[startIdx] = true
        stack[top++] = startIdx
        while (top > 0) {
            val cur = stack[--top]
            for (dep in crates[cur].deps) {
                val next = dep.crateIndex
                if (next == targetIdx) return true
                if (next !in crates.indices || visited[next]) continue
                visited[next] = true
                stack[top++] = next
            }
        }
        return false
    }

    // ---- Step 8: Serialization to rust-project.json -------------------------

    private fun buildFinalJson(
        crates: List<CrateModel>,
        sysrootDir: Path?,
        modernSysrootSrcDir: Path?,
    ): JsonObject {
        // The sysroot path is written whenever discovery found one. The split into sysroot_project
        // and crates happens only when the modern source dir exists; otherwise every crate keeps
        // its index in one array.
        val root = JsonObject()
        if (sysrootDir != null) root.addProperty("sysroot", sysrootDir.toString())
        if (modernSysrootSrcDir != null) {
            root.addProperty("sysroot_src", modernSysrootSrcDir.toString())
            // Partition into sysrootOldIndices (toolchain) or localOldIndices (workspace)
            val sysrootOldIndices = ArrayList<Int>()
            // Old crate positions go into two lists, and each list's order becomes the new indices
            // within its own array.
            val localOldIndices = ArrayList<Int>()
            // Skip prebuilt_libstd and libwindows_targets; one entry per canonical name
            val seenSysrootCanonical = HashMap<String, Int>()
            // For sorted names such as "libstd" and then "libstd.rust_sysroot", both canonical
            // "std", the later .rust_sysroot entry replaces the earlier one in place. That keeps
            // the slot position stable.
            for (idx in crates.indices) {
                val c = crates[idx]
                if (c.isSysroot) {
                    // These two modules never get their own entry. The fill-in loop below still
                    // remaps them to the winner of their canonical name when one exists, and
                    // otherwise deps on them are dropped.
                    if (c.moduleName == "prebuilt_libstd") continue
                    if (c.moduleName == "libwindows_targets.rust_sysroot") continue
                    val canon = canonicalSysrootName(c.moduleName)
                    val existingPos = seenSysrootCanonical[canon]
                    if (existingPos == null) {
                        // First entry for this canonical name
                        seenSysrootCanonical[canon] = sysrootOldIndices.size
                        sysrootOldIndices.add(idx)
                    } else {
                        // Conflict: prefer a .rust_sysroot module over the existing entry
                        if (c.moduleName.endsWith(".rust_sysroot")) {
                            // Only a non-.rust_sysroot holder is replaced; between two
                            // .rust_sysroot modules the first one stays.
                            val o = sysrootOldIndices[existingPos]
                            if (!crates[o].moduleName.endsWith(".rust_sysroot")) {
                                sysrootOldIndices[existingPos] = idx
                            }
                        }
                    }
                } else {
                    localOldIndices.add(idx)
                }
            }

            // Build remap: old sysroot index → new index
            val sysrootRemap = HashMap<Int, Int>(sysrootOldIndices.size * 2)
            // The new index is the crate's position in the sysroot array.
            for ((newIdx, oldIdx) in sysrootOldIndices.withIndex()) {
                sysrootRemap[oldIdx] = newIdx
            }
            // Map skipped sysroot entries to the winner of their canonical name
            for (idx in crates.indices) {
                // Replaced and skipped sysroot crates point at the slot of their canonical-name
                // winner, so deps on them follow that winner.
                val c = crates[idx]
                if (!c.isSysroot) continue
                if (sysrootRemap.containsKey(idx)) continue
                val canon = canonicalSysrootName(c.moduleName)
                val pos = seenSysrootCanonical[canon]
                if (pos != null) sysrootRemap[idx] = pos
            }

            // Build remap: old workspace index → new index
            val localRemap = HashMap<Int, Int>(localOldIndices.size * 2)
            // Workspace crates are renumbered by their position in the local array.
            for ((newIdx, oldIdx) in localOldIndices.withIndex()) {
                localRemap[oldIdx] = newIdx
            }

            // Serialize sysroot crates
            val sysrootCratesArray = JsonArray()
            // A sysroot crate keeps only deps on other sysroot crates. Dedupe by name is repeated
            // because two old indices can remap to the same new one.
            for (oldIdx in sysrootOldIndices) {
                val sc = crates[oldIdx]
                val remappedDeps = ArrayList<CrateDep>()
                val seen = HashSet<String>()
                for (d in sc.deps) {
                    // Deps whose target has no sysroot slot, such as workspace crates, are dropped
                    // here.
                    val newTarget = sysrootRemap[d.crateIndex] ?: continue
                    if (seen.add(d.name)) remappedDeps.add(CrateDep(newTarget, d.name))
                }
                // Sysroot entries get their canonical display name, no target and the modern
                // source dir as their only include dir.
                val sysrootCrateModel = sc.copy(
                    displayName = canonicalSysrootName(sc.moduleName),
                    deps = remappedDeps,
                    target = null,
                    includeDirs = listOf(modernSysrootSrcDir.toString()),
                    isWorkspaceMember = false,
                )
                sysrootCratesArray.add(toCrateJsonObject(sysrootCrateModel, includeTarget = false))
            }
            // Serialize workspace crates
            val localCratesArray = JsonArray()
            // Workspace crates keep only deps on other workspace crates, because localRemap has no
            // sysroot positions. Their edges to core, alloc and std are left out in this layout.
            for (oldIdx in localOldIndices) {
                val lc = crates[oldIdx]
                val remappedDeps = ArrayList<CrateDep>()
                val seen = HashSet<String>()
                for (d in lc.deps) {
                    val newTarget = localRemap[d.crateIndex] ?: continue
                    if (seen.add(d.name)) remappedDeps.add(CrateDep(newTarget, d.name))
                }
                localCratesArray.add(
                    toCrateJsonObject(
                        crate = lc.copy(deps = remappedDeps),
                        includeTarget = true,
                    )
                )
            }
            // Assemble output
            if (sysrootCratesArray.size() > 0) {
                // sysroot_project is written only when at least one sysroot crate survived.
                val sysrootProjectObj = JsonObject()
                sysrootProjectObj.add("crates", sysrootCratesArray)
                root.add("sysroot_project", sysrootProjectObj)
            }
            root.add("crates", localCratesArray)
        } else {
            // Monolithic: no sysroot_project partition
            val cratesArray = JsonArray()
            // Without a modern source dir the crate indices are already final, so deps are written
            // unchanged.
            for (c in crates) {
                cratesArray.add(toCrateJsonObject(c, includeTarget = true))
            }
            root.add("crates", cratesArray)
        }
        return root
    }

    private fun toCrateJsonObject(
        crate: CrateModel,
        includeTarget: Boolean,
    ): JsonObject {
        // Keys follow the rust-project.json crate schema. Deps are written as index/name pairs,
        // and cfg is written as an array of strings.
        val obj = JsonObject()
        obj.addProperty("display_name", crate.displayName)
        obj.addProperty("root_module", crate.rootModule)
        obj.addProperty("edition", crate.edition)

        val depsArr = JsonArray()
        for (d in crate.deps) {
            val depObj = JsonObject()
            depObj.addProperty("crate", d.crateIndex)
            depObj.addProperty("name", d.name)
            depsArr.add(depObj)
        }
        obj.add("deps", depsArr)

        val cfgArr = JsonArray()
        for (c in crate.cfgs) cfgArr.add(c)
        obj.add("cfg", cfgArr)

        // Sysroot crates are serialized with includeTarget false, and their target is also nulled,
        // so the key is omitted.
        if (includeTarget && crate.target != null) {
            obj.addProperty("target", crate.target)
        }
        val envObj = JsonObject()
        for ((k, v) in crate.env) envObj.addProperty(k, v)
        obj.add("env", envObj)

        obj.addProperty("is_proc_macro", crate.isProcMacro)
        val dylib = crate.procMacroDylibPath
        // Written as an explicit null; the writer's serializeNulls setting keeps it in the output.
        if (dylib != null) obj.addProperty("proc_macro_dylib_path", dylib)
        else obj.add("proc_macro_dylib_path", JsonNull.INSTANCE)

        val incArr = JsonArray()
        for (inc in crate.includeDirs) incArr.add(inc)
        val excArr = JsonArray()
        for (exc in crate.excludeDirs) excArr.add(exc)
        val sourceObj = JsonObject()
        sourceObj.add("include_dirs", incArr)
        sourceObj.add("exclude_dirs", excArr)
        obj.add("source", sourceObj)

        obj.addProperty("is_workspace_member", crate.isWorkspaceMember)
        return obj
    }

    /**
     * Returns false without touching disk when the file already holds the same bytes; otherwise
     * replaces it and returns true. Errors from creating directories, the temp file or the move
     * propagate.
     */
    private fun writeJsonAtomically(outputJsonPath: Path, json: JsonObject): Boolean {
        val parent = outputJsonPath.parent
        if (parent != null) Files.createDirectories(parent)

        // HTML escaping is disabled so that characters such as '=' in cfg values stay literal in
        // the JSON.
        val gson = GsonBuilder()
            .serializeNulls()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create()
        val s = gson.toJson(json)
        val contentBytes = s.toByteArray(StandardCharsets.UTF_8)
        // An unreadable existing file is treated as different and gets rewritten.
        if (Files.isRegularFile(outputJsonPath)) {
            val existingBytes = runCatching { Files.readAllBytes(outputJsonPath) }.getOrNull()
            if (existingBytes?.contentEquals(contentBytes) == true) return false
        }
        val path = parent ?: Path.of(".")
        // The temp file is created next to the target, so the move stays on one filesystem and can
        // be a rename.
        val tempFile = Files.createTempFile(
            path,
            "${outputJsonPath.fileName}.",
            ".tmp"
        )
        try {
            Files.write(tempFile, contentBytes)
            try {
                Files.move(
                    tempFile,
                    outputJsonPath,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // When the filesystem rejects an atomic move, a plain replacing move is used
                // instead.
                Files.move(tempFile, outputJsonPath, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp file no longer exists, so this deletes only a
            // leftover from a failed write or move.
            Files.deleteIfExists(tempFile)
        }
        return true
    }

    // ---- DSU helpers for shared-include grouping ----------------------------

    private fun find(parent: IntArray, x: Int): Int {
        // Path halving: each visited node is re-pointed to its grandparent while walking up to the
        // root.
        var cur = x
        while (parent[cur] != cur) {
            parent[cur] = parent[parent[cur]]
            cur = parent[cur]
        }
        return cur
    }

    /**
     * The root with the smaller index becomes the parent, so every group's root is its smallest
     * crate position.
     */
    private fun union(parent: IntArray, a: Int, b: Int) {
        val ra = find(parent, a)
        val rb = find(parent, b)
        if (ra == rb) return
        if (ra < rb) parent[rb] = ra else parent[ra] = rb
    }

    /**
     * crateIndex is a position in the generation-time crate list; buildFinalJson rewrites it to
     * positions in the output arrays.
     */
    private data class CrateDep(
        val crateIndex: Int,
        val name: String,
    )

    /**
     * deps, includeDirs and the other var fields are changed in place by the pruning, propagation
     * and unification passes; buildFinalJson works on copies.
     */
    private data class CrateModel(
        val moduleName: String,
        var displayName: String,
        val rootModule: String,
        val edition: String,
        val deps: MutableList<CrateDep>,        // mutable for prune and propagation passes
        val cfgs: List<String>,
        var target: String?,
        val env: Map<String, String>,
        val isProcMacro: Boolean,
        val procMacroDylibPath: String?,
        var includeDirs: List<String>,
        val excludeDirs: List<String>,
        var isWorkspaceMember: Boolean,
        val isSysroot: Boolean,
    )

    /**
     * Output of parseRowFlags. Step 5 may replace env, externs and cfgs with the merged values of
     * duplicate modules.
     */
    data class ParsedRustFlags(
        val env: Map<String, String>,
        val output: String,
        val externs: List<Pair<String, String>>,
        val cfgs: List<String>,
        val edition: String,
        val crateName: String,
        val crateType: String,
        val target: String,
        val isTest: Boolean,
    ) {
        /** SOONG_RUST_GEN_DIR (or OUT_DIR) with `$PWD/` / `./` prefixes stripped; null if empty or just `out`. */
        val genDir: String?
            get() {
                // SOONG_RUST_GEN_DIR takes precedence over OUT_DIR. "$PWD/out" cleans to "out" and
                // yields null, while "./out/soong/x" yields "out/soong/x".
                val raw = env["SOONG_RUST_GEN_DIR"] ?: env["OUT_DIR"] ?: return null
                val cleaned = stripPwdPrefix(raw)
                return cleaned.takeIf { it.isNotEmpty() && it != "out" && it != "out/" }
            }
    }
}
