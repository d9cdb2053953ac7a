package com.android.altlang.compdb

/**
 * One source file's compile command: its working directory and full argument list.
 */
data class EffectiveCompileCommand(
    val workingDirectory: String,
    val arguments: List<String>,
)
