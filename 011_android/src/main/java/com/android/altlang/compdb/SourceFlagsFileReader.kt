/*
 * Reads compile commands from a source-flags file and passes each one to a caller callback as a
 * NativeCompileCommand. The file name's suffix picks the reader: `.bin` files stream through
 * streamCompileCommands, and any other file is parsed as JSON through CompDbReader. A missing file
 * or a failed read is logged as a warning and the call returns normally.
 */
package com.android.altlang.compdb

import com.android.utils.cxx.streamCompileCommands
import com.intellij.openapi.diagnostic.thisLogger
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException

/**
 * Reads native compile commands from a binary (`.bin`) or JSON source-flags file.
 */
object SourceFlagsFileReader {
    private const val BINARY_SUFFIX = ".bin"

    /**
     * The callback runs while the file is still being read, so on a failure it may already have
     * received some commands.
     */
    fun forEachCommand(sourceFlagsFile: File, action: (NativeCompileCommand) -> Unit) {
        if (!sourceFlagsFile.isFile) {
            thisLogger().warn("Source flags file does not exist: $sourceFlagsFile")
            return
        }
        try {
            if (sourceFlagsFile.name.endsWith(BINARY_SUFFIX)) {
                readBinary(sourceFlagsFile, action)
            } else {
                readJson(sourceFlagsFile, action)
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the general handler so that cancellation is not logged and
            // swallowed as a read failure.
            throw e
        } catch (e: Exception) {
            thisLogger().warn("Failed to read source flags file: $sourceFlagsFile", e)
        }
    }

    private fun readBinary(
        sourceFlagsFile: File,
        action: (NativeCompileCommand) -> Unit,
    ) {
        streamCompileCommands(sourceFlagsFile) {
            // Skip precompiled-header commands.
            if (outputFile.name.endsWith(".pch")) return@streamCompileCommands
            // sourceFile is normalized for matching, while rawSourceFile keeps the path exactly as
            // recorded.
            action(
                NativeCompileCommand(
                    sourceFile = sourceFile.toPath().normalize().toFile(),
                    rawSourceFile = sourceFile.path,
                    compiler = compiler,
                    flags = flags,
                    workingDirectory = workingDirectory,
                    outputFile = outputFile,
                )
            )
        }
    }

    private fun readJson(
        sourceFlagsFile: File,
        action: (NativeCompileCommand) -> Unit,
    ) {
        // The JSON file's own directory serves as the fallback working directory for entries.
        val globalWorkingDir = sourceFlagsFile.parentFile?.path ?: ""
        // JSON entries give no output file, so outputFile is null and no `.pch` filtering applies;
        // flags drop argument zero, the compiler.
        InputStreamReader(FileInputStream(sourceFlagsFile), StandardCharsets.UTF_8).use { reader ->
            CompDbReader.forEachEntry(reader, globalWorkingDir) { entry ->
                action(
                    NativeCompileCommand(
                        sourceFile = entry.sourceFile,
                        rawSourceFile = entry.rawSourceFile,
                        compiler = File(entry.compiler),
                        flags = entry.arguments.drop(1),
                        workingDirectory = entry.directory,
                        outputFile = null,
                    )
                )
            }
        }
    }
}
