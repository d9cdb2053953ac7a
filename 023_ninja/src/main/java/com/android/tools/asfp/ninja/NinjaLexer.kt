/*
 * Splits a Ninja build file into byte ranges that end just after unescaped blank lines, then lexes
 * one range at a time into compile statements, raw copy statements, subninja paths, included files
 * and deferred includes. computeChunks works on a FileChannel and reads only the bytes near each
 * nominal cut. parseChunk scans a ByteBuffer one logical line at a time, joining $-continued
 * lines, and drives a small state machine whose kind says whether indented lines belong to a build
 * edge, a rule or nothing. Bindings and rule commands go into a NinjaScope that parseChunk threads
 * through the range and returns as endingScope, and include directives recurse into parseChunk
 * with that same scope. An open build edge is closed by the next unindented line or by the end of
 * the range, and finishCompile turns it into a RawCompileStatement.
 */
package com.android.tools.asfp.ninja

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.CancellationException
import java.util.function.BooleanSupplier

/**
 * Lexer for Ninja build files.
 *
 * Computes chunk boundaries at unescaped blank lines and parses each chunk.
 */
object NinjaLexer {

    /**
     * Default chunk size in bytes (64 MiB).
     */
    const val DEFAULT_CHUNK_SIZE: Long = 64L * 1024 * 1024

    // Statement kind constants
    private const val KIND_NONE = 0
    /**
     * Statement kinds held in kind. COMPILE means indented lines are bindings of an open build
     * edge, RULE means they may set the rule's command, and RAW_COPY and NONE mean they are
     * ignored.
     */
    private const val KIND_COMPILE = 1
    private const val KIND_RAW_COPY = 2
    private const val KIND_RULE = 3

    // Byte constants
    private const val BYTE_LF: Byte = '\n'.code.toByte()
    private const val BYTE_CR: Byte = '\r'.code.toByte()
    private const val BYTE_SPACE: Byte = ' '.code.toByte()
    private const val BYTE_TAB: Byte = '\t'.code.toByte()
    private const val BYTE_DOLLAR: Byte = '$'.code.toByte()
    private const val BYTE_HASH: Byte = '#'.code.toByte()
    private const val BYTE_COLON: Byte = ':'.code.toByte()
    private const val BYTE_PIPE: Byte = '|'.code.toByte()
    private const val BYTE_EQ: Byte = '='.code.toByte()

    /**
     * Compute chunk boundaries for the given channel of data.
     *
     * @param channel FileChannel to read
     * @param chunkSize target size for each chunk (default DEFAULT_CHUNK_SIZE)
     * @return list of ChunkRange objects
     */
    @JvmOverloads
    @Throws(IOException::class)
    internal fun computeChunks(channel: FileChannel, chunkSize: Long = DEFAULT_CHUNK_SIZE): List<ChunkRange> {
        // Only positive sizes are accepted. An empty channel yields an empty list rather than one
        // empty range.
        require(chunkSize > 0) { "chunkSize must be positive: $chunkSize" }
        val size = channel.size()
        if (size == 0L) return emptyList()
        
        val chunks = mutableListOf<ChunkRange>()
        // The probe window is the file size clamped to between 4 KiB and 1 MiB. A 10 KiB file
        // gives a 10 KiB buffer, a 100-byte file gives 4 KiB, and anything past 1 MiB gives 1 MiB.
        // The one buffer is reused for every probe.
        val probeSize = minOf(1L shl 20, maxOf(4L * 1024, size)).toInt()
        val probeBuf = ByteBuffer.allocate(probeSize)
        
        var chunkStart = 0L
        while (chunkStart < size) {
            val nominalEnd = minOf(size, chunkStart + chunkSize)
            val end: Long
            // When the target end reaches EOF, no probing is needed.
            if (nominalEnd >= size) {
                // Final chunk extends to EOF
                end = size
            } else {
                // Probing starts two bytes before the nominal cut, so a blank line whose first LF
                // sits just before the cut can still be found. The scan below starts at index 1,
                // so index 0 is only ever read as the byte before an LF.
                var probePos = maxOf(chunkStart, nominalEnd - 2)
                var result = -1L
                // Reads successive overlapping windows until a cut is found or the file ends. A
                // boundary is an LF not escaped by '$', followed by either LF or CR LF, and the
                // cut lands just after the second LF.
                while (result < 0 && probePos < size) {
                    probeBuf.clear()
                    val n = channel.read(probeBuf, probePos)
                    // read returns -1 at end of stream. With no bytes left, the remaining data
                    // joins this chunk.
                    if (n <= 0) break
                    
                    for (i in 1 until n) {
                        // Skip non-newline bytes
                        if (probeBuf[i] != BYTE_LF) continue
                        
                        // The escape check sees only the dollars inside the current window.
                        if (isEscapedNewline(probeBuf, i)) continue
                        
                        // Check for double \n
                        if (i + 1 < n && probeBuf[i + 1] == BYTE_LF) {
                            // Worked example: chunkStart is 0 and chunkSize is 100, so probePos is
                            // 98. An LF LF pair at file offsets 120 and 121 is found at i = 22,
                            // and the cut is 98 + 22 + 2 = 122, giving the range [0, 122).
                            val candidate = probePos + i + 2
                            // A cut must lie past chunkStart so that every pass of the outer loop
                            // moves forward.
                            if (candidate > chunkStart) {
                                result = candidate
                                break
                            }
                            continue
                        }
                        
                        // Check for \n\r\n
                        if (i + 2 < n && probeBuf[i + 1] == BYTE_CR && probeBuf[i + 2] == BYTE_LF) {
                            // This matches the LF LF case, except the blank line ends in CR LF, so
                            // the cut is three bytes past the first LF.
                            val candidate = probePos + i + 3
                            if (candidate > chunkStart) {
                                result = candidate
                                break
                            }
                            continue
                        }
                    }
                    
                    if (result >= 0L) break
                    // The next window overlaps the previous one by three bytes, the length of the
                    // longest pattern LF CR LF, so a boundary split across two reads is still
                    // matched. A read of three bytes or fewer advances by the whole read, so the
                    // loop cannot stall.
                    if (n <= 3) {
                        probePos += n
                    } else {
                        probePos += (n - 3)
                    }
                }
                
                // If no boundary follows the nominal end, the rest of the file becomes one chunk,
                // however large.
                end = if (result < 0L) size else result
            }
            
            chunks.add(ChunkRange(chunkStart, end))
            // Consecutive ranges share endpoints, so the chunks cover [0, size) with no gaps or
            // overlaps.
            chunkStart = end
        }
        
        return chunks
    }

    /**
     * Check if the newline at lfIndex is escaped by an odd number of '$' characters.
     */
    private fun isEscapedNewline(buf: ByteBuffer, lfIndex: Int): Boolean {
        // Counts the run of '$' just before the LF, stepping over one CR first. An odd run means
        // the last '$' escapes the newline, since '$$' is a literal dollar: 'a$$$\n' is escaped,
        // 'a$$\n' is not. Dollars before buffer index 0 are not seen.
        var bi = lfIndex - 1
        if (bi >= 0 && buf[bi] == BYTE_CR) bi--
        var dollarCount = 0
        while (bi >= 0 && buf[bi] == BYTE_DOLLAR) { dollarCount++; bi-- }
        return (dollarCount and 1) == 1
    }

    /**
     * The core single-cut and recursive-include scanner.
     */
    internal fun parseChunk(
        buffer: ByteBuffer,
        start: Int,
        end: Int,
        initialScope: NinjaScope,
        ruleFilter: NinjaRuleFilter,
        baseDir: Path,
        currentFile: Path,
        isCancelled: BooleanSupplier,
        retainOutputs: Boolean,
    ): NinjaChunkResult {
        // Cancellation is checked once before any work, then on every 4096th line.
        if (isCancelled.asBoolean) throw CancellationException("Ninja lexing cancelled before chunk start")

        // Output Collections
        val compiles = mutableListOf<RawCompileStatement>()
        val subninjas = mutableListOf<ScopedPath>()
        val rawCopies = mutableListOf<RawCopyStatement>()
        val includedFiles = mutableListOf<Path>()
        // Holds includes whose path still contains a variable in an unlinked chunk. Each entry
        // records how many compiles preceded it.
        val deferredIncludes = mutableListOf<DeferredInclude>()

        // Lexing Cursor & Scope
        var currentScope = initialScope
        // Holds one logical line after continuations are joined. It starts at 64 KiB and doubles
        // when full, so a line of any length fits.
        var lineBuf = ByteArray(65536)
        var p = start

        // State Machine Variables
        var kind = KIND_NONE
        // State of the open build edge or rule. curRule is the interned rule name, curOut and
        // curSrc hold the output and first-input text, and local holds the indented bindings.
        // local is cleared at each new compile edge and reused.
        var curRule: String = ""
        var curOut: String = ""
        var curSrc: String = ""
        val local = HashMap<String, String>(8)

        // Cancellation sampling counter
        var lineCounter = 0

        // Main Lexing Scanner
        while (p < end) {
            // Masking with 0xFFF means the cancellation supplier is called only on every 4096th
            // logical line.
            lineCounter++
            if ((lineCounter and 0xFFF) == 0) {
                if (isCancelled.asBoolean) throw CancellationException("Ninja lexing cancelled mid-chunk")
            }

            // -- 1. Line Scanner (Extract Logical Line) --
            var len = 0
            // dollarCount tracks the run of '$' just appended, so an odd run before an LF marks a
            // continuation.
            var dollarCount = 0

            while (p < end) {
                // A CR is dropped only when an LF follows it. dollarCount is left untouched, so
                // '$' CR LF still counts as a continuation.
                val b = buffer.get(p++)

                // Drop Carriage Returns
                if (b == BYTE_CR && p < end && buffer.get(p) == BYTE_LF) {
                    continue
                }

                // Check Line Continuation
                if (b == BYTE_LF) {
                    // On a continuation, the escaping '$' is removed, the newline is not stored,
                    // and leading spaces and tabs of the next physical line are skipped. For
                    // example, 'cc $' followed by '    -O2' becomes 'cc -O2'.
                    if ((dollarCount and 1) == 1) {
                        len-- // Drop '$'
                        dollarCount = 0
                        // Skip leading whitespaces on continuation
                        while (p < end) {
                            val ws = buffer.get(p)
                            if (ws == BYTE_SPACE || ws == BYTE_TAB) {
                                p++
                            } else {
                                break
                            }
                        }
                        continue
                    }
                    // An unescaped LF ends the logical line; it is consumed but not stored.
                    // Reaching end also ends the line.
                    break
                }

                // Append to logical line
                if (len == lineBuf.size) {
                    lineBuf = lineBuf.copyOf(len * 2)
                }
                lineBuf[len++] = b
                dollarCount = if (b == BYTE_DOLLAR) dollarCount + 1 else 0
            }

            // -- 2. Statement Boundary Reset --
            // Compute stripped start (skip leading horizontal whitespace)
            var stripS = 0
            // stripS serves only the comment check, and later parsing still sees the leading
            // whitespace. A comment line is skipped before the indent test, so it neither closes
            // nor joins an open block.
            while (stripS < len && (lineBuf[stripS] == BYTE_SPACE || lineBuf[stripS] == BYTE_TAB)) {
                stripS++
            }

            // Skip comments
            if (stripS < len && lineBuf[stripS] == BYTE_HASH) continue

            // Is this statement indented?
            val isIndented = len > 0 && (lineBuf[0] == BYTE_SPACE || lineBuf[0] == BYTE_TAB)

            // If we hit a non-indented line, we close any active block declarations
            if (!isIndented) {
                // Finish previous compile record if active
                if (kind == KIND_COMPILE) {
                    // Any unindented line, including an empty one, closes the open build edge and
                    // records it before kind is reset.
                    finishCompile(compiles, curSrc, curOut, curRule, local, currentScope, ruleFilter, retainOutputs)
                }
                kind = KIND_NONE
            }

            // Empty line
            if (len == 0) continue

            // -- 3. Line Parser State Driving --
            if (isIndented) {
                // INDENT Statement: rule variable override or compile attribute
                when (kind) {
                    // Under a compile edge, indented lines become local bindings. Under a filtered
                    // rule, they can set its command. Under raw copies, other builds or nothing,
                    // they are dropped.
                    KIND_COMPILE -> {
                        parseIndentedBinding(lineBuf, len, local, currentScope)
                    }
                    KIND_RULE -> {
                        parseRuleBinding(lineBuf, len, curRule, currentScope)
                    }
                    else -> { /* Indented, but nothing to parse */ }
                }
                continue
            }

            // TOP-LEVEL Statement
            if (startsWith(lineBuf, len, "build ")) {
                // Outputs run from index 6, just after 'build ', to the first colon not escaped by
                // '$'. colonIdx > 6 requires at least one output byte.
                val colonIdx = findUnescapedColon(lineBuf, 6, len)
                if (colonIdx > 6) {
                    // Extract the rule name after the colon
                    var i = colonIdx + 1
                    // The rule name is the first whitespace-delimited token after the colon; the
                    // rest of the line holds the inputs.
                    while (i < len && (lineBuf[i] == BYTE_SPACE || lineBuf[i] == BYTE_TAB)) i++
                    val ruleStart = i
                    while (i < len && lineBuf[i] != BYTE_SPACE && lineBuf[i] != BYTE_TAB) i++
                    val ruleEnd = i

                    if (ruleEnd > ruleStart) {
                        val ruleName = String(lineBuf, ruleStart, ruleEnd - ruleStart, StandardCharsets.UTF_8)
                        // Only build edges whose rule the filter accepts as compile or raw copy
                        // are kept. Other edges leave kind as NONE, so their indented bindings are
                        // dropped.
                        if (ruleFilter.isCompileRule(ruleName)) {
                            // Extract Output Path
                            curOut = extractOutputPath(lineBuf, 6, colonIdx)
                            // Extract First input
                            curSrc = extractFirstInputPath(lineBuf, ruleEnd, len)
                            // Starting a compile edge clears the bindings of the previous edge,
                            // which finishCompile has already recorded.
                            curRule = currentScope.intern(ruleName) // Intern rule name
                            local.clear()
                            kind = KIND_COMPILE
                        } else if (ruleFilter.isRawFileCopyRule(ruleName)) {
                            // Check if raw copy
                            val out = extractOutputPath(lineBuf, 6, colonIdx)
                            val src = extractFirstInputPath(lineBuf, ruleEnd, len)
                            // A raw copy is recorded at once because its indented lines are never
                            // read. Setting kind to RAW_COPY only marks those lines to be ignored.
                            if (out.isNotEmpty() && src.isNotEmpty()) {
                                rawCopies.add(RawCopyStatement(out, src, currentScope))
                            }
                            kind = KIND_RAW_COPY
                        }
                    }
                }
            } else if (startsWith(lineBuf, len, "subninja ")) {
                // Subninja paths are stored raw with the scope in force and are not opened here.
                val subPath = String(lineBuf, 9, len - 9, StandardCharsets.UTF_8).trim()
                if (subPath.isNotEmpty()) {
                    subninjas.add(ScopedPath(subPath, currentScope))
                }
            } else if (startsWith(lineBuf, len, "include ")) {
                // The path text is everything after 'include ', trimmed. Any '$' references are
                // either expanded below or kept for deferral.
                val rawIncPath = String(lineBuf, 8, len - 8, StandardCharsets.UTF_8).trim()
                
                // Defer includes with variables in an unlinked chunk and fork the scope
                if (initialScope.unlinkedChunkRoot && rawIncPath.indexOf('$') >= 0) {
                    // In an unlinked chunk, a path with '$' cannot be expanded yet, so the scope
                    // is forked. Bindings made after this line go into the fork, beforeScope keeps
                    // what was visible at the include, and insertCompileIndex records how many
                    // compiles came first.
                    val forkedScope = NinjaScope(currentScope)
                    deferredIncludes.add(DeferredInclude(
                        rawPath = rawIncPath,
                        currentFile = currentFile,
                        beforeScope = currentScope,
                        afterScope = forkedScope,
                        insertCompileIndex = compiles.size
                    ))
                    currentScope = forkedScope
                } else {
                    // Immediate expansion!
                    val expandedIncPath = currentScope.expand(rawIncPath)
                    // The path resolves against baseDir first, then against the including file's
                    // directory. Missing or non-regular files are skipped without error.
                    val incFile = resolvePath(baseDir, currentFile, expandedIncPath)
                    if (incFile != null && Files.isRegularFile(incFile)) {
                        // Included files are recorded even when empty, although an empty file is
                        // not parsed.
                        includedFiles.add(incFile)
                        FileChannel.open(incFile, StandardOpenOption.READ).use { incCh ->
                            val incSize = incCh.size()
                            if (incSize > 0) {
                                // The whole included file is memory-mapped and lexed as one range
                                // sharing the current scope, so its bindings stay visible after
                                // the include line.
                                val incBuffer = incCh.map(FileChannel.MapMode.READ_ONLY, 0, incSize)
                                // Recursively parse within the include context using SAME scope
                                val incResult = parseChunk(
                                    buffer = incBuffer,
                                    start = 0,
                                    end = incBuffer.limit(),
                                    initialScope = currentScope,
                                    ruleFilter = ruleFilter,
                                    baseDir = baseDir,
                                    currentFile = incFile,
                                    isCancelled = isCancelled,
                                    retainOutputs = retainOutputs
                                )
                                // Deferred includes from the included file carry indices into that
                                // file's own compile list. Adding compileBase rebases them onto
                                // this list: with 5 compiles here, an index of 2 there becomes 7.
                                val compileBase = compiles.size
                                compiles.addAll(incResult.compiles)
                                incResult.deferredIncludes.mapTo(deferredIncludes) { d ->
                                    DeferredInclude(
                                        rawPath = d.rawPath,
                                        currentFile = d.currentFile,
                                        beforeScope = d.beforeScope,
                                        afterScope = d.afterScope,
                                        insertCompileIndex = compileBase + d.insertCompileIndex
                                    )
                                }
                                subninjas.addAll(incResult.subninjas)
                                rawCopies.addAll(incResult.rawCopies)
                                includedFiles.addAll(incResult.includedFiles)
                                // The included file's final scope replaces the current one, since
                                // its bindings may have forked the scope.
                                currentScope = incResult.endingScope
                            }
                        }
                    }
                }
            } else if (startsWith(lineBuf, len, "rule ")) {
                // A rule block is tracked only when the filter accepts the name as a compile rule;
                // otherwise its indented lines are ignored.
                val ruleName = String(lineBuf, 5, len - 5, StandardCharsets.UTF_8).trim()
                if (ruleFilter.isCompileRule(ruleName)) {
                    curRule = currentScope.intern(ruleName)
                    kind = KIND_RULE
                } else {
                    kind = KIND_NONE
                }
            } else if (startsWith(lineBuf, len, "pool ") || startsWith(lineBuf, len, "default ")) {
                // Ignore pool & default declarations
            } else {
                // Potential root scope variable binding (e.g., variable = value)
                val eqIdx = indexOfByte(lineBuf, 0, len, BYTE_EQ)
                // Any other unindented line with '=' after its first byte is a binding. The name
                // is trimmed on both sides and the value only on the left. The scope returned by
                // defineOrFork becomes current. Lines without '=' are ignored.
                if (eqIdx > 0) {
                    val varName = trimAscii(lineBuf, 0, eqIdx)
                    val varValue = trimLeadingAscii(lineBuf, eqIdx + 1, len)
                    if (varName.isNotEmpty()) {
                        currentScope = currentScope.defineOrFork(varName, varValue)
                    }
                }
            }
        }

        // Finish a compile statement still open at chunk end
        if (kind == KIND_COMPILE) {
            // A compile edge still open at the end of the range is recorded here, because no later
            // unindented line closes it.
            finishCompile(compiles, curSrc, curOut, curRule, local, currentScope, ruleFilter, retainOutputs)
        }

        // endingScope is the scope in force after the last line, and the including call adopts it
        // as its own.
        return NinjaChunkResult(
            compiles = compiles,
            subninjas = subninjas,
            rawCopies = rawCopies,
            includedFiles = includedFiles,
            deferredIncludes = deferredIncludes,
            endingScope = currentScope
        )
    }

    // --- Helpers ---

    private fun finishCompile(
        compiles: MutableList<RawCompileStatement>,
        source: String,
        output: String,
        ruleName: String,
        local: MutableMap<String, String>,
        scope: NinjaScope,
        ruleFilter: NinjaRuleFilter,
        retainOutputs: Boolean
    ) {
        // Edges without a first input are dropped. A '$' in the source or output marks text that
        // still holds unexpanded variables.
        if (source.isEmpty()) return
        val hasUnresolvedSource = source.indexOf('$') >= 0
        val hasUnresolvedOutput = output.indexOf('$') >= 0

        // Assign normalized axes
        val module = scope.intern(ruleFilter.extractModule(output, local))
        val variant = scope.intern(ruleFilter.extractVariant(output, local))
        val type = scope.intern(ruleFilter.extractModuleType(output, local))
        val dir = scope.intern(ruleFilter.extractModuleDir(output, local))
        
        // An edge counts as Rust when its bindings include rustcFlags or libFlags, or its rule is
        // one of the two rustc rules. A Rust edge whose expanded source does not end in .rs is
        // dropped. An unexpanded source is kept, since its extension is not yet known.
        val isRust = local.containsKey("rustcFlags") || local.containsKey("libFlags") ||
                ruleName == "g.rust.rustc" || ruleName == "g.rust.rustcRE"

        // If it's a Rust rule, validate source extension if not unlinked
        if (isRust && !source.endsWith(".rs") && !hasUnresolvedSource) {
            // Not a valid Rust source file, skip!
            return
        }

        val ccCmdRaw: String
        val cFlagsRaw: String
        if (isRust) {
            // For Rust edges, the compiler defaults to the unexpanded reference
            // ${g.rust.rustcCmd}. Flags are built from envVars, -o, the output, libFlags and
            // rustcFlags, in that order. With empty envVars, output a.o, libFlags -L x and
            // rustcFlags -O, the result is ' -o a.o -L x -O', leading space included.
            ccCmdRaw = scope.intern(local["rustcCmd"] ?: "\${g.rust.rustcCmd}")
            val envVars = local["envVars"] ?: ""
            val libFlags = local["libFlags"] ?: ""
            val rustcFlags = local["rustcFlags"] ?: ""
            cFlagsRaw = scope.intern("$envVars -o $output $libFlags $rustcFlags")
        } else {
            // Other edges take ccCmd and cFlags from their bindings, or an empty string when
            // absent. command is read for both kinds.
            ccCmdRaw = scope.intern(local["ccCmd"] ?: "")
            cFlagsRaw = scope.intern(local["cFlags"] ?: "")
        }
        val commandRaw = scope.intern(local["command"] ?: "")

        // output is kept only when retainOutputs is set. The raw output is kept only when it still
        // holds '$', and a copy of the bindings only when the source or output does. The copy is
        // needed because local is cleared and reused for the next edge.
        compiles.add(
            RawCompileStatement(
                source = source,
                output = if (retainOutputs) output else "",
                rawOutputForMetadata = if (hasUnresolvedOutput) output else "",
                localBindings = if (hasUnresolvedSource || hasUnresolvedOutput) HashMap(local) else emptyMap(),
                ruleName = ruleName,
                module = module,
                variant = variant,
                moduleType = type,
                moduleDir = dir,
                ccCmdRaw = ccCmdRaw,
                cFlagsRaw = cFlagsRaw,
                commandRaw = commandRaw,
                scope = scope
            )
        )
    }

    /**
     * Stores one indented 'key = value' line in the edge's bindings, with key and value interned.
     * A line with no '=', or with '=' first, is ignored, and a repeated key overwrites the earlier
     * value. The value keeps trailing whitespace.
     */
    private fun parseIndentedBinding(line: ByteArray, len: Int, local: HashMap<String, String>, scope: NinjaScope) {
        val eqIdx = indexOfByte(line, 0, len, BYTE_EQ)
        if (eqIdx <= 0) return
        val key = scope.intern(trimAscii(line, 0, eqIdx))
        if (key.isEmpty()) return
        val value = scope.intern(trimLeadingAscii(line, eqIdx + 1, len))
        local[key] = value
    }

    /**
     * Only the command binding of a filtered rule is kept, stored under the rule name through
     * putRuleCommand; other rule bindings are discarded.
     */
    private fun parseRuleBinding(line: ByteArray, len: Int, ruleName: String, scope: NinjaScope) {
        val eqIdx = indexOfByte(line, 0, len, BYTE_EQ)
        if (eqIdx <= 0) return
        val key = trimAscii(line, 0, eqIdx)
        if (key == "command") {
            val value = trimLeadingAscii(line, eqIdx + 1, len)
            scope.putRuleCommand(ruleName, value)
        }
    }

    /**
     * Returns the first colon preceded by an even run of '$', counting back no further than from,
     * or -1 if none. In 'build a$:b: cc', the first colon is escaped, so the second is returned.
     */
    private fun findUnescapedColon(line: ByteArray, from: Int, len: Int): Int {
        for (i in from until len) {
            if (line[i] == BYTE_COLON) {
                var dollarCount = 0
                var bi = i - 1
                while (bi >= from && line[bi] == BYTE_DOLLAR) {
                    dollarCount++
                    bi--
                }
                if ((dollarCount and 1) == 0) return i
            }
        }
        return -1
    }

    /**
     * Returns the trimmed text from from up to the first '|' that starts the range or follows a
     * space, or up to the colon. So 'build a.o b.o | c.d: cc' yields 'a.o b.o', with all explicit
     * outputs in one string.
     */
    private fun extractOutputPath(line: ByteArray, from: Int, colonIdx: Int): String {
        var bar = -1
        for (i in from until colonIdx) {
            if (line[i] == BYTE_PIPE && (i == from || line[i - 1] == BYTE_SPACE)) {
                bar = i
                break
            }
        }
        val end = if (bar >= 0) bar else colonIdx
        return trimAscii(line, from, end)
    }

    /**
     * Takes the first input token after the rule name. The token ends at a space or tab not
     * escaped by '$', or at a '|' that starts the token or follows a space. Escapes are not
     * removed, so 'cc src$ dir/a.c b.c' yields 'src$ dir/a.c'. Returns an empty string when no
     * input follows.
     */
    private fun extractFirstInputPath(line: ByteArray, from: Int, len: Int): String {
        var s = from
        while (s < len && (line[s] == BYTE_SPACE || line[s] == BYTE_TAB)) s++
        var e = s
        while (e < len) {
            val b = line[e]
            if ((b == BYTE_SPACE || b == BYTE_TAB) && !isEscapedAt(line, s, e)) break
            if (b == BYTE_PIPE && (e == s || line[e - 1] == BYTE_SPACE)) break
            e++
        }
        if (e <= s) return ""
        return String(line, s, e - s, StandardCharsets.UTF_8)
    }

    /**
     * An odd run of '$' just before index, counted back no further than start, means the byte
     * there is escaped.
     */
    private fun isEscapedAt(line: ByteArray, start: Int, index: Int): Boolean {
        var dollarCount = 0
        var bi = index - 1
        while (bi >= start && line[bi] == BYTE_DOLLAR) {
            dollarCount++
            bi--
        }
        return (dollarCount and 1) == 1
    }

    /**
     * Compares raw bytes with the prefix chars, which is correct for the ASCII keywords passed
     * here.
     */
    private fun startsWith(line: ByteArray, len: Int, prefix: String): Boolean {
        val prefixLen = prefix.length
        if (len < prefixLen) return false
        for (i in 0 until prefixLen) {
            if (line[i] != prefix[i].code.toByte()) return false
        }
        return true
    }

    /**
     * Linear scan returning the first index of target in [from, len), or -1.
     */
    private fun indexOfByte(line: ByteArray, from: Int, len: Int, target: Byte): Int {
        for (i in from until len) {
            if (line[i] == target) return i
        }
        return -1
    }

    /**
     * Strips spaces and tabs from both ends of [from, to) and decodes the rest as UTF-8. Other
     * whitespace is kept.
     */
    private fun trimAscii(line: ByteArray, from: Int, to: Int): String {
        var s = from
        var e = to
        while (s < e && (line[s] == BYTE_SPACE || line[s] == BYTE_TAB)) s++
        while (e > s && (line[e - 1] == BYTE_SPACE || line[e - 1] == BYTE_TAB)) e--
        if (s >= e) return ""
        return String(line, s, e - s, StandardCharsets.UTF_8)
    }

    /**
     * Strips only leading spaces and tabs, so binding values keep their trailing whitespace.
     */
    private fun trimLeadingAscii(line: ByteArray, from: Int, to: Int): String {
        var s = from
        while (s < to && (line[s] == BYTE_SPACE || line[s] == BYTE_TAB)) s++
        if (s >= to) return ""
        return String(line, s, to - s, StandardCharsets.UTF_8)
    }

    /**
     * An empty path gives null, and an absolute path is returned normalized. A relative path is
     * tried against baseDir, then against the current file's directory. If neither exists, the
     * baseDir result is still returned, so callers must check that the file exists.
     */
    internal fun resolvePath(baseDir: Path, currentFile: Path, relOrAbs: String): Path? {
        if (relOrAbs.isEmpty()) return null
        val asPath = Path.of(relOrAbs)
        if (asPath.isAbsolute) return asPath.normalize()
        val resolved = baseDir.resolve(relOrAbs).normalize()
        if (Files.exists(resolved)) return resolved
        val parent = currentFile.parent
        if (parent != null) {
            val relToFile = parent.resolve(relOrAbs).normalize()
            if (Files.exists(relToFile)) return relToFile
        }
        return resolved
    }
}
