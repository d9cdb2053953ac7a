/*
 * Holds a dependency coordinate string with its compile, runtime and exported flags.
 */
package com.android.tools.lightbuild.private_.api

data class RequestedExternalDependency(
    val coordinate: String,
    val compile: Boolean = true,
    val runtime: Boolean = true,
    val exported: Boolean = false,
)
