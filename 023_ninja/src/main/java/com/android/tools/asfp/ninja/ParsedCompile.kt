/*
 * Value holder for one compile step: its source, output, module details, compiler and flag list.
 */
package com.android.tools.asfp.ninja

data class ParsedCompile(
    val source: String,
    val output: String,
    val module: String,
    val variant: String,
    val moduleType: String,
    val moduleDir: String,
    val compiler: String,
    val flags: List<String>,
)
