/*
 * Keeps a compile statement's compiler, flag and command text as raw strings, alongside its local
 * bindings, rule name and scope.
 */
package com.android.tools.asfp.ninja

data class RawCompileStatement(
    val source: String,
    val output: String,
    val rawOutputForMetadata: String,
    val localBindings: Map<String, String>,
    val ruleName: String,
    val module: String,
    val variant: String,
    val moduleType: String,
    val moduleDir: String,
    val ccCmdRaw: String,
    val cFlagsRaw: String,
    val commandRaw: String,
    val scope: NinjaScope,
)
