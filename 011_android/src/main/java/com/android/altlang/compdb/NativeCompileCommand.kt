package com.android.altlang.compdb

import java.io.File

/**
 * One native compile command as read from a source-flags file.
 */
data class NativeCompileCommand(
    /** Normalized path of the source File. */
    val sourceFile: File,
    /** Source File exactly as the build recorded it, relative paths kept. */
    val rawSourceFile: String,
    /** Compiler binary. */
    val compiler: File,
    /** Flag tokens after the compiler, in file order. */
    val flags: List<String>,
    /** Working directory recorded for the command. */
    val workingDirectory: File,
    /** Output File path, or null when unknown. */
    val outputFile: File?,
) {
    /**
     * Rebuilt on each access in argv shape, with the executable first, which is the element
     * probeArguments drops.
     */
    val arguments: List<String>
        get() = listOf(compiler.path) + flags

}
