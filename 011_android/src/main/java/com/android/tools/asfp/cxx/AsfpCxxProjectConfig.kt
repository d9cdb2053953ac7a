/*
 * Identifies one C/C++ build target by its build top, product and out directory, with Rust project
 * generation as an extra flag.
 */
package com.android.tools.asfp.cxx

import java.nio.file.Files
import java.nio.file.Path

data class AsfpCxxProjectConfig(
    val androidBuildTop: Path,
    val product: String,
    val outDir: Path = androidBuildTop.resolve("out"),
    val rustEnabled: Boolean = false,
) {
    fun hasTopNinjaFile(): Boolean =
        Files.isRegularFile(
            AsfpNinjaIndexBuilder.resolveTopNinjaFile(
                androidBuildTop,
                product,
                outDir,
            ),
        )

    /**
     * Ignores rustEnabled, so a config that only toggles Rust still counts as the same C/C++
     * target and keeps its session.
     */
    fun isSameCxxTarget(other: AsfpCxxProjectConfig?): Boolean =
        other != null &&
            this.androidBuildTop == other.androidBuildTop &&
            this.product == other.product &&
            this.outDir == other.outDir

    companion object {
        /**
         * Walks three levels up from the product out dir, so /src/out/target/product/x gives
         * /src/out; a null value, or a path with fewer than three parents, falls back to
         * <top>/out.
         */
        fun deriveOutDir(
            androidBuildTop: Path,
            androidProductOut: Path?,
        ): Path =
            (
                androidProductOut
                    ?.parent
                    ?.parent
                    ?.parent
                    ?: androidBuildTop.resolve("out")
            )
                .toAbsolutePath()
                .normalize()
    }
}
