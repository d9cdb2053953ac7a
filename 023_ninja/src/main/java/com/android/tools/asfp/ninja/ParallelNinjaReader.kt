package com.android.tools.asfp.ninja

import java.nio.MappedByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.channels.FileChannel
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.function.BooleanSupplier

/**
 * Multi-threaded ninja reader.
 *
 * Algorithm:
 * 1. Memory-map build.ninja and locate chunk boundaries
 * 2. Spawn workers to parse chunks in parallel (lexing + top-level rules)
 * 3. Include files found in later chunks are parsed in place once the chunk
 *    scopes are linked; subninja files are parsed recursively, depth-first,
 *    in a child scope of the referencing file so its rules remain visible.
 * 4. Sequentially merge results in original file order
 * 5. Parallel-expand batched compile statements and intern tokens
 *
 * Memory strategy: every ninja file, including subninja and include files, is
 * memory-mapped; by default files are split into 64 MiB chunks.
 */
object ParallelNinjaReader {

  const val DEFAULT_MAX_PARSE_THREADS = 8

  fun defaultThreadCount(): Int {
    val cores = Math.max(1, Runtime.getRuntime().availableProcessors())
    return minOf(DEFAULT_MAX_PARSE_THREADS, maxOf(1, cores / 4))
  }

  fun inferBaseDir(topNinjaFile: Path): Path {
    val normalizedPath = topNinjaFile.toAbsolutePath().normalize()
    val parent = normalizedPath.parent ?: return normalizedPath
    val grandParent = parent.parent
    if (parent.fileName?.toString() == "soong" && grandParent?.fileName?.toString() == "out") {
      return grandParent.parent ?: return parent
    }
    if (parent.fileName?.toString() == "out" && grandParent != null) {
      return grandParent
    }
    return parent
  }

  fun read(topNinjaFile: Path): NinjaParseResult {
    return read(
      topNinjaFile = topNinjaFile,
      baseDir = inferBaseDir(topNinjaFile),
      threads = defaultThreadCount(),
      // 64 MiB
      chunkSize = 67_108_864L,
      ruleFilter = NinjaRuleFilter.SOONG_DEFAULT,
      isCancelled = { false },
      retainOutputs = true,
    )
  }

  fun read(
    topNinjaFile: Path,
    baseDir: Path,
    threads: Int,
    ruleFilter: NinjaRuleFilter,
    isCancelled: BooleanSupplier,
  ): NinjaParseResult {
    return read(
      topNinjaFile = topNinjaFile,
      baseDir = baseDir,
      threads = threads,
      // 64 MiB
      chunkSize = 67_108_864L,
      ruleFilter = ruleFilter,
      isCancelled = isCancelled,
      retainOutputs = true,
    )
  }

  /**
   * Read the ninja file into structured parse results.
   *
   * @param topNinjaFile path to the top-level build.ninja (memory-mapped, chunked)
   * @param baseDir      base directory used to resolve relative include/subninja paths
   * @param threads      number of worker threads (>= 1)
   * @param chunkSize    target byte size for each mapped chunk of a ninja file
   * @param ruleFilter   domain-specific classification of rule statements
   * @param isCancelled  checked during parsing to allow cancellation after partial work
   * @param retainOutputs whether to keep output path strings in memory
   */
  fun read(
    topNinjaFile: Path,
    baseDir: Path,
    threads: Int,
    chunkSize: Long,
    ruleFilter: NinjaRuleFilter,
    isCancelled: BooleanSupplier,
    retainOutputs: Boolean,
  ): NinjaParseResult {
    require(threads >= 1) { "threads must be >= 1: $threads" }
    val threadId = AtomicInteger(1)
    val executor =
      Executors.newFixedThreadPool(threads) { runnable ->
        Thread(runnable, "asfp-ninja-worker-${threadId.getAndIncrement()}").apply {
          isDaemon = true
        }
      }
    try {
      return readWithExecutor(
        topNinjaFile = topNinjaFile,
        baseDir = baseDir,
        executor = executor,
        chunkSize = chunkSize,
        ruleFilter = ruleFilter,
        isCancelled = isCancelled,
        retainOutputs = retainOutputs,
        shutdownExecutorOnExit = true,
      )
    } finally {
      executor.shutdownNow()
    }
  }

  /**
   * Core entry point that accepts an externally-owned executor for reuse
   * across multiple files.
   *
   * @param shutdownExecutorOnExit when true, the executor is shut down in a
   *   finally block; pass false when the caller owns the lifecycle.
   */
  fun readWithExecutor(
    topNinjaFile: Path,
    baseDir: Path,
    executor: ExecutorService,
    chunkSize: Long,
    ruleFilter: NinjaRuleFilter,
    isCancelled: BooleanSupplier,
    retainOutputs: Boolean,
    shutdownExecutorOnExit: Boolean,
  ): NinjaParseResult {
    try {
      val normalizedTopNinjaFile = topNinjaFile.toAbsolutePath().normalize()
      val normalizedBaseDir = baseDir.toAbsolutePath().normalize()
      val bytesRead = AtomicLong(0)
      val trackedFiles = mutableSetOf<Path>()
      val compiles = ArrayList<RawCompileStatement>()
      val copyRules = HashMap<String, String>()
      val allScopes = ArrayList<NinjaScope>()

      val rootScope = NinjaScope(null)
      allScopes.add(rootScope)

      parseFileRecursive(
        normalizedTopNinjaFile,
        rootScope,
        normalizedBaseDir,
        executor,
        chunkSize,
        ruleFilter,
        isCancelled,
        retainOutputs,
        bytesRead,
        trackedFiles,
        copyRules,
        compiles,
        allScopes,
      )

      if (isCancelled.asBoolean) {
        throw CancellationException("Ninja parse cancelled after chunk collection")
      }

      val rspCache = java.util.concurrent.ConcurrentHashMap<String, List<String>>()
      val internPool = java.util.concurrent.ConcurrentHashMap<String, String>()
      val totalCompiles = compiles.size
      val resultsArray = arrayOfNulls<ParsedCompile>(totalCompiles)
      val batchSize = 10_000
      val expanders = ArrayList<Future<Unit>>()

      var i = 0
      while (i < totalCompiles) {
        val currentStart = i
        val currentEnd = minOf(totalCompiles, currentStart + batchSize)
        expanders.add(
          executor.submit<Unit> {
            for (idx in currentStart until currentEnd) {
              if ((idx and 1023) == 0 && isCancelled.asBoolean) {
                throw CancellationException("Ninja expansion cancelled")
              }
              val rc = compiles[idx]
              val expanded = expandAndTokenize(rc, copyRules, normalizedBaseDir, rspCache, internPool)
              resultsArray[idx] =
                ParsedCompile(
                  source = internToken(internPool, rc.source),
                  output = rc.output,
                  module = internToken(internPool, rc.module),
                  variant = internToken(internPool, rc.variant),
                  moduleType = internToken(internPool, rc.moduleType),
                  moduleDir = internToken(internPool, rc.moduleDir),
                  compiler = expanded.compiler,
                  flags = expanded.flags,
                )
            }
          },
        )
        i = currentEnd
      }
      awaitAll(expanders)

      // Release per-scope parse caches now that expansion is complete.
      for (s in allScopes) {
        s.clearParseCaches()
      }

      val parsedCompiles = ArrayList<ParsedCompile>(totalCompiles)
      for (p in resultsArray) {
        if (p != null) parsedCompiles.add(p)
      }
      return NinjaParseResult(
        compiles = parsedCompiles,
        rawFileCopies = copyRules,
        trackedFiles = trackedFiles.toList(),
        bytesRead = bytesRead.get(),
      )
    } finally {
      if (shutdownExecutorOnExit) {
        executor.shutdownNow()
      }
    }
  }

  // -------------------------------------------------------------------------
  // Recursive parsing
  // -------------------------------------------------------------------------

  /**
   * Recursively parse [file] and any subninja files it references,
   * accumulating results into the shared collections. Subninja files are
   * parsed in a child of the parent file's ending scope so the parent's
   * rules are visible to them.
   */
  private fun parseFileRecursive(
    file: Path,
    scope: NinjaScope,
    baseDir: Path,
    executor: ExecutorService,
    chunkSize: Long,
    ruleFilter: NinjaRuleFilter,
    isCancelled: BooleanSupplier,
    retainOutputs: Boolean,
    bytesRead: AtomicLong,
    trackedFiles: MutableSet<Path>,
    copyRules: MutableMap<String, String>,
    compiles: MutableList<RawCompileStatement>,
    allScopes: MutableList<NinjaScope>,
  ) {
    if (isCancelled.asBoolean) throw CancellationException("Ninja parse cancelled before reading $file")
    val resolvedFile = file.toAbsolutePath().normalize()
    if (!trackedFiles.add(resolvedFile)) return // cycle protection

    // Parse this file in memory-mapped chunks
    val results =
      parseSingleFile(
        file = resolvedFile,
        scope = scope,
        baseDir = baseDir,
        executor = executor,
        chunkSize = chunkSize,
        ruleFilter = ruleFilter,
        isCancelled = isCancelled,
        retainOutputs = retainOutputs,
        bytesRead = bytesRead,
        allScopes = allScopes,
      )

    // Process results in order: compiles, copy rules, include/subninja paths
    val subninjas = mutableListOf<Path>()
    for (res in results) {
      for (rc in res.compiles) {
        val expanded = expandCompilePathsIfNeeded(rc, ruleFilter, retainOutputs) ?: continue
        compiles.add(expanded)
      }
      for (cr in res.rawCopies) {
        val ro = if (cr.rawOutput.indexOf('$') >= 0) cr.scope.expand(cr.rawOutput) else cr.rawOutput
        val ri = if (cr.rawInput.indexOf('$') >= 0) cr.scope.expand(cr.rawInput) else cr.rawInput
        if (ro.isEmpty() || ri.isEmpty()) continue
        copyRules[ro] = ri
      }
      for (f in res.includedFiles) {
        trackedFiles.add(f.toAbsolutePath().normalize())
      }
      for (sn in res.subninjas) {
        val expandedPath = if (sn.rawPath.indexOf('$') >= 0) sn.scope.expand(sn.rawPath) else sn.rawPath
        val resolved = NinjaLexer.resolvePath(baseDir, resolvedFile, expandedPath)
        if (resolved != null && Files.isRegularFile(resolved)) {
          subninjas.add(resolved)
        }
      }
    }

    // Thread the ending scope from the last parsed chunk into subninjas
    // so they inherit rule definitions from the parent file.
    val fileScope = results.lastOrNull()?.endingScope ?: scope

    // Recurse into subninja files in order (depth-first), passing the
    // parent's ending scope as the parent so rules resolve inward.
    for (sn in subninjas) {
      val childScope = NinjaScope(fileScope)
      allScopes.add(childScope)
      parseFileRecursive(
        sn,
        childScope,
        baseDir,
        executor,
        chunkSize,
        ruleFilter,
        isCancelled,
        retainOutputs,
        bytesRead,
        trackedFiles,
        copyRules,
        compiles,
        allScopes,
      )
    }
  }

  // -------------------------------------------------------------------------
  // Single-file chunked parsing (mmap)
  // -------------------------------------------------------------------------
  /**
   * Parse a single ninja file using memory-mapped chunks.
   *
   * Chunks are parsed in parallel, each with its own scope linked to the
   * previous chunk's ending scope so top-level rules resolve correctly.
   */
  private fun parseSingleFile(
    file: Path,
    scope: NinjaScope,
    baseDir: Path,
    executor: ExecutorService,
    chunkSize: Long,
    ruleFilter: NinjaRuleFilter,
    isCancelled: BooleanSupplier,
    retainOutputs: Boolean,
    bytesRead: AtomicLong,
    allScopes: MutableList<NinjaScope>,
  ): List<NinjaChunkResult> {
    FileChannel.open(file, StandardOpenOption.READ).use { channel ->
      val fileSize = channel.size()
      bytesRead.addAndGet(fileSize)

      val chunks = NinjaLexer.computeChunks(channel, chunkSize)
      if (chunks.isEmpty()) return emptyList()

      if (chunks.size == 1) {
        val chunk = chunks[0]
        val mbb: MappedByteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, chunk.start, chunk.size)
        return listOf(
          NinjaLexer.parseChunk(mbb, 0, mbb.limit(), scope, ruleFilter, baseDir, file, isCancelled, retainOutputs)
        )
      }

      val futures = ArrayList<Future<NinjaChunkResult>>(chunks.size)

      // The first chunk parses in the given scope. Every later chunk gets a
      // fresh root scope marked as an unlinked chunk root; once all chunks are
      // parsed, each is linked to the previous chunk's ending scope.
      val chunkScopes = ArrayList<NinjaScope>(chunks.size)
      for (idx in chunks.indices) {
        chunkScopes.add(if (idx == 0) scope else NinjaScope(null).apply { unlinkedChunkRoot = true })
      }
      // Register temporary chunk scopes for cleanup after parsing.
      allScopes.addAll(chunkScopes.subList(1, chunkScopes.size))

      for ((idx, chunk) in chunks.withIndex()) {
        val mbb = channel.map(FileChannel.MapMode.READ_ONLY, chunk.start, chunk.size)
        val chunkScope = chunkScopes[idx]
        futures.add(
          executor.submit(
            Callable {
              NinjaLexer.parseChunk(
                mbb,
                0,
                mbb.limit(),
                chunkScope,
                ruleFilter,
                baseDir,
                file,
                isCancelled,
                retainOutputs,
              )
            }
          )
        )
      }

      val results = awaitAll(futures)
      // Set the parent chain so rules from preceding chunks flow forward
      for (i in results.indices) {
        if (i > 0) {
          chunkScopes[i].parent = results[i - 1].endingScope
          chunkScopes[i].unlinkedChunkRoot = false
        }
        val res = results[i]
        if (res.deferredIncludes.isEmpty()) continue

        var compileOffset = 0
        for (deferred in res.deferredIncludes) {
          allScopes.add(deferred.afterScope)
          val expandedInc = deferred.beforeScope.expand(deferred.rawPath)
          val resolvedInc =
            NinjaLexer.resolvePath(baseDir, deferred.currentFile, expandedInc) ?: continue

          if (Files.isRegularFile(resolvedInc)) {
            // Register the include file as read
            res.includedFiles.add(resolvedInc)

            FileChannel.open(resolvedInc, StandardOpenOption.READ).use { incCh ->
              val incSize = incCh.size()
              if (incSize > 0) {
                val incMbb = incCh.map(FileChannel.MapMode.READ_ONLY, 0, incSize)
                // Parse the include file in the scope that preceded the include statement
                val incRes =
                  NinjaLexer.parseChunk(
                    incMbb,
                    0,
                    incMbb.limit(),
                    deferred.beforeScope,
                    ruleFilter,
                    baseDir,
                    resolvedInc,
                    isCancelled,
                    retainOutputs,
                  )
                // Accumulate results
                val insertAt = minOf(res.compiles.size, deferred.insertCompileIndex + compileOffset)
                res.compiles.addAll(insertAt, incRes.compiles)
                compileOffset += incRes.compiles.size
                res.subninjas.addAll(incRes.subninjas)
                res.rawCopies.addAll(incRes.rawCopies)
                res.includedFiles.addAll(incRes.includedFiles)
                // Link the afterScope to continue inheriting
                deferred.afterScope.parent = incRes.endingScope
              }
            }
          }
        }
      }
      return results
    }
  }

  // -------------------------------------------------------------------------
  // Compile path expansion
  // -------------------------------------------------------------------------

  /**
   * Expands `$` references in the source and output paths and interns the module
   * metadata extracted from the expanded output. Returns null for rustc compiles
   * whose source is not a `.rs` file.
   */
  private fun expandCompilePathsIfNeeded(
    rc: RawCompileStatement,
    ruleFilter: NinjaRuleFilter,
    retainOutputs: Boolean,
  ): RawCompileStatement? {
    val sourceHasVar = rc.source.indexOf('$') >= 0
    val outputHasVar = rc.rawOutputForMetadata.isNotEmpty()
    val scope = rc.scope
    val expandedSource =
      if (sourceHasVar) scope.expand(rc.source, rc.localBindings) else rc.source
    // rustc compiles only track .rs source files.
    if (
      (rc.ruleName == "g.rust.rustc" ||
        rc.ruleName == "g.rust.rustcRE" ||
        rc.ccCmdRaw.contains("rustc")) &&
        !expandedSource.endsWith(".rs")
    ) {
      return null
    }
    if (!sourceHasVar && !outputHasVar) {
      return rc
    }
    if (!outputHasVar) {
      return rc.copy(source = expandedSource, localBindings = emptyMap())
    }
    val expandedOutput = scope.expand(rc.rawOutputForMetadata, rc.localBindings)
    return rc.copy(
      source = expandedSource,
      output = if (retainOutputs) expandedOutput else "",
      rawOutputForMetadata = "",
      localBindings = emptyMap(),
      module = scope.intern(ruleFilter.extractModule(expandedOutput, rc.localBindings)),
      variant = scope.intern(ruleFilter.extractVariant(expandedOutput, rc.localBindings)),
      moduleType = scope.intern(ruleFilter.extractModuleType(expandedOutput, rc.localBindings)),
      moduleDir = scope.intern(ruleFilter.extractModuleDir(expandedOutput, rc.localBindings)),
    )
  }

  /** Context-passing expansion and shell tokenization for a compile's command. */
  internal fun expandAndTokenize(
    rc: RawCompileStatement,
    rawCopies: Map<String, String>,
    baseDir: Path,
    rspCache: java.util.concurrent.ConcurrentHashMap<String, List<String>>,
    internPool: java.util.concurrent.ConcurrentHashMap<String, String>,
  ): ExpandedCommand {
    val scope = rc.scope
    if (rc.ccCmdRaw.isNotEmpty() || rc.cFlagsRaw.isNotEmpty() || rc.commandRaw.isEmpty()) {
      // Prefer the statement's own $ccCmd/$cFlags, falling back to the values bound in the scope.
      val rawCc = if (rc.ccCmdRaw.isNotEmpty()) rc.ccCmdRaw else scope.get("ccCmd")
      val rawFlags = if (rc.cFlagsRaw.isNotEmpty()) rc.cFlagsRaw else scope.get("cFlags")
      if (rawCc.isNotEmpty() || rawFlags.isNotEmpty()) {
        val key = CommandTemplateKey(rawCc, rawFlags)
        scope.commandMemo[key]?.let { return it }
        val ccExpanded = scope.expand(rawCc)
        val cc =
          if (ccExpanded.isEmpty() && rawCc == "\${g.rust.rustcCmd}") {
            "rustc"
          } else {
            ccExpanded
          }
        val flags = scope.expand(rawFlags)
        val fullCmd =
          when {
            cc.isEmpty() -> flags
            flags.isEmpty() -> cc
            else -> "$cc $flags"
          }
        val rawTokens = ShellTokenizer.tokenizeWithRsp(fullCmd, rawCopies, baseDir, rspCache)
        val computed = toExpandedCommand(rawTokens, internPool)
        scope.commandMemo.putIfAbsent(key, computed)
        return scope.commandMemo[key] ?: computed
      }
    }

    val rawTemplate =
      when {
        rc.commandRaw.isNotEmpty() -> rc.commandRaw
        else -> scope.getRuleCommand(rc.ruleName) ?: ""
      }
    if (rawTemplate.isEmpty()) {
      return ExpandedCommand("", emptyList())
    }
    val localBindings = mapOf("in" to rc.source, "out" to rc.output)
    val expandedCmd = scope.expand(rawTemplate, localBindings)
    val rawTokens = ShellTokenizer.tokenizeWithRsp(expandedCmd, rawCopies, baseDir, rspCache)
    val tokens = stripGenericRuleWrapperTokens(rawTokens, rc.source, rc.output)
    return toExpandedCommand(tokens, internPool)
  }

  /** Drops common RE / rule-template wrapper tokens for generic (non-Soong) compile rules. */
  private fun stripGenericRuleWrapperTokens(
    tokens: List<String>,
    source: String,
    output: String,
  ): List<String> {
    val out = ArrayList<String>(tokens.size)
    var i = 0
    val n = tokens.size
    while (i < n && tokens[i].startsWith("PWD=")) {
      i++
    }
    while (i < n) {
      val t = tokens[i]
      when (t) {
        "-c" -> {
          i++
          continue
        }
        "-MD" -> {
          i++
          continue
        }
        "-MMD" -> {
          i++
          continue
        }
        "-MF",
        "-o" -> {
          // Their argument is an output; when outputs are not kept `-o`'s argument expands to nothing.
          i += if (t == "-o" && output.isEmpty()) 1 else 2
          continue
        }
      }
      if (t == source || (output.isNotEmpty() && t == output)) {
        i++
        continue
      }
      out.add(t)
      i++
    }
    return out
  }

  /** Convert shell tokens into an [ExpandedCommand], interning each string. */
  private fun toExpandedCommand(
    tokens: List<String>,
    internPool: java.util.concurrent.ConcurrentHashMap<String, String>,
  ): ExpandedCommand {
    if (tokens.isEmpty()) return ExpandedCommand("", emptyList())
    val compiler = internToken(internPool, tokens[0])
    if (tokens.size == 1) return ExpandedCommand(compiler, emptyList())
    val flags =
      java.util.Collections.unmodifiableList(
        ArrayList<String>(tokens.size - 1).also { list ->
          for (idx in 1 until tokens.size) {
            list.add(internToken(internPool, tokens[idx]))
          }
        }
      )
    return ExpandedCommand(compiler, flags)
  }

  /** Interns a token string, returning a canonical instance from the shared pool. */
  internal fun internToken(
    pool: java.util.concurrent.ConcurrentHashMap<String, String>,
    value: String,
  ): String {
    if (value.isEmpty()) return ""
    val existing = pool[value]
    if (existing != null) return existing
    val prev = pool.putIfAbsent(value, value)
    return prev ?: value
  }

  /** Awaits all futures in order, cancelling the rest on first failure. */
  private fun <T> awaitAll(futures: List<Future<T>>): List<T> {
    val results = ArrayList<T>(futures.size)
    try {
      for (f in futures) results.add(f.get())
    } catch (e: ExecutionException) {
      for (f in futures) f.cancel(true)
      val cause = e.cause
      when (cause) {
        is RuntimeException -> throw cause
        is Error -> throw cause
        else -> throw RuntimeException(cause ?: e)
      }
    } catch (e: InterruptedException) {
      for (f in futures) f.cancel(true)
      Thread.currentThread().interrupt()
      throw CancellationException("Interrupted while awaiting ninja parse tasks").apply {
        initCause(e)
      }
    } catch (e: Exception) {
      for (f in futures) f.cancel(true)
      throw e
    }
    return results
  }
}
