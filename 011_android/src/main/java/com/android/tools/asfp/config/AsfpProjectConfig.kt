package com.android.tools.asfp.config

import com.android.tools.asfp.cxx.AsfpCxxProjectConfig
import com.android.tools.asfp.ninja.SoongToolchainDiscovery
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import java.nio.file.Path
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AsfpProjectConfig(
    val lunch: String,
    val directories: DirectoriesConfig = DirectoriesConfig(),
    val modules: ModulesConfig = ModulesConfig(),
    @JsonProperty("test_sources") @SerialName("test_sources") val testSources: List<String> = emptyList(),
    @JsonProperty("other_languages") @SerialName("other_languages") val otherLanguages: List<OtherLanguage> = emptyList(),
    @JsonProperty("build_config") @SerialName("build_config") val buildConfig: BuildConfig = BuildConfig(),
    /** The build top as older configs and the import wizard write it; [AsfpProjectManager] moves it to the project's metadata. */
    @JsonInclude(JsonInclude.Include.NON_NULL) val repo: String? = null,
) {
    /**
     * Environment for the build: [RUST_ENV] set to "1" when Rust is listed in
     * `other_languages`, followed by the env from [buildConfig].
     */
    @get:JsonIgnore
    val env: Map<String, String> get() {
        val rustEnv = if (OtherLanguage.RUST in otherLanguages) {
            mapOf(RUST_ENV to "1")
        } else {
            emptyMap()
        }
        // Map plus lets entries in buildConfig.env override RUST_ENV when they share the key.
        return rustEnv + buildConfig.env
    }

    /**
     * Resolve the output directory for this project.
     *
     * Checks (in order):
     * 1. Parsed from [androidProductOut] if provided.
     * 2. OUT_DIR from [buildConfig].env
     * 3. Parsed from ANDROID_PRODUCT_OUT in [buildConfig]
     * 4. OUT_DIR_COMMON_BASE from [buildConfig] + [androidBuildTop]'s directory name
     * 5. Fallback: [AsfpCxxProjectConfig.deriveOutDir]
     */
    fun resolveOutDir(androidBuildTop: Path, androidProductOut: Path? = null): Path {
        // Normalizing first keeps a trailing "." or ".." from becoming the directory name used in
        // the OUT_DIR_COMMON_BASE step.
        val top = androidBuildTop.toAbsolutePath().normalize()

        // A product out such as /src/out/target/product/foo climbs three levels to /src/out; a
        // path with fewer than three parents falls through to the next check. Relative paths here
        // resolve against the working directory, not the build top.
        androidProductOut
            ?.let { it.parent?.parent?.parent }
            ?.let { return it.toAbsolutePath().normalize() }

        // Blank values are skipped, and a relative OUT_DIR resolves against the build top.
        buildConfig.env["OUT_DIR"]?.takeIf { it.isNotBlank() }?.let { raw ->
            val p = Path.of(raw)
            return (if (p.isAbsolute) p else top.resolve(p)).toAbsolutePath().normalize()
        }

        buildConfig.env["ANDROID_PRODUCT_OUT"]?.takeIf { it.isNotBlank() }?.let { raw ->
            val p = Path.of(raw)
            val productOut = if (p.isAbsolute) p else top.resolve(p)
            val candidate = productOut.parent?.parent?.parent
            if (candidate != null) {
                return candidate.toAbsolutePath().normalize()
            }
        }

        // Base /mnt/out with top /src/aosp gives /mnt/out/aosp; a top with no file name, such as a
        // root, skips this step.
        buildConfig.env["OUT_DIR_COMMON_BASE"]?.takeIf { it.isNotBlank() }?.let { base ->
            top.fileName?.let { dirName ->
                return Path.of(base).resolve(dirName).toAbsolutePath().normalize()
            }
        }

        return AsfpCxxProjectConfig.deriveOutDir(top, null)
    }

    /**
     * Converts this [AsfpProjectConfig] to an [AsfpCxxProjectConfig]
     */
    fun toCxxConfig(androidBuildTop: Path, androidProductOut: Path? = null): AsfpCxxProjectConfig {
        val outDir = resolveOutDir(androidBuildTop, androidProductOut)
        // The out directory is resolved first because product-name resolution takes it.
        val productName = SoongToolchainDiscovery.resolveProductName(androidBuildTop, lunch, outDir)
        return AsfpCxxProjectConfig(
            androidBuildTop,
            productName,
            outDir,
            OtherLanguage.RUST in otherLanguages
        )
    }

    companion object {
        /**
         * The %s placeholder receives the lunch target.
         */
        val DEFAULT_CONFIG = """lunch: %s
directories:
  include: []
  exclude: []
modules:
  include: []
  exclude: []
test_sources: []
other_languages:
  - cpp
build_config:
  flags: []
  env: {}"""
        const val RUST_ENV = "SOONG_GEN_RUST_PROJECT"
    }
}
