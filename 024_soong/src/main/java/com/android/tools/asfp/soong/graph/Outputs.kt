package com.android.tools.asfp.soong.graph

import java.nio.file.Path

/** Consolidated set of jar outputs for one module. */
data class Outputs(
    // Per-toolchain outputs.
    val classJars: Map<Variant, Artifact> = emptyMap(),
    val rJars: Map<Variant, Artifact> = emptyMap(),
    val importedJars: List<Path> = emptyList(),
    val importedAars: List<Path> = emptyList(),
    // Module-level extras.
    val implementationJars: List<Path> = emptyList(),
    val localImplementationJars: List<Path> = emptyList(),
    val localHeaderJars: Map<Variant, List<Artifact>> = emptyMap(),
    val sdkJars: List<Path> = emptyList(),
    // Separately recorded host-variant outputs; when present, `outputsFor(forHost = true)`
    // returns them as-is.
    val hostOutputs: VariantOutputs? = null,
    // Flat list of top-level jars.
    val allJars: List<Artifact> = emptyList(),
    // Whether a device variant exists for this module. When non-null it alone decides
    // `isHostOnly`; when null the per-toolchain maps decide.
    val hasDeviceVariant: Boolean? = null
) {
    /** Host-only when there's a host contribution and no device-toolchain artifacts. */
    val isHostOnly: Boolean
        get() = when {
            // An explicit device-variant flag wins over the per-toolchain maps.
            hasDeviceVariant != null -> !hasDeviceVariant
            // A module with no class jars is never host-only, even if all its R-jar and header-jar
            // keys are host.
            classJars.isEmpty() -> false
            !classJars.keys.all(Variant::isHost) -> false
            // `NONE` keys are side-neutral here; only a device-side key rules host-only out.
            localHeaderJars.keys.any { it != Variant.NONE && !it.isHost } -> false
            rJars.keys.any { it != Variant.NONE && !it.isHost } -> false
            else -> true
        }

    /** Pick the side-appropriate `VariantOutputs`. The wrong side gets an empty one. */
    fun outputsFor(forHost: Boolean): VariantOutputs =
        if (forHost) {
            // Recorded host outputs are returned even for a module that is not host-only.
            hostOutputs
                ?: if (isHostOnly) {
                    VariantOutputs(
                        implementationJars = implementationJars,
                        localImplementationJars = localImplementationJars,
                        localHeaderJars = localHeaderJars(forHost = true),
                    )
                } else {
                    // A module with device artifacts and no recorded host outputs contributes
                    // nothing on the host side.
                    VariantOutputs()
                }
        } else {
            // Host-only modules give the device side nothing; `hostOutputs` is never consulted for
            // devices.
            if (isHostOnly) {
                VariantOutputs()
            } else {
                VariantOutputs(
                    implementationJars = implementationJars,
                    localImplementationJars = localImplementationJars,
                    localHeaderJars = localHeaderJars(forHost = false),
                )
            }
        }

    fun classJar(forHost: Boolean): Artifact? =
        Variant.preferred(classJars.keys, forHost)?.let { classJars[it] }

    /**
     * Header jars of the preferred variant whose side matches `forHost`. Mismatched entries are
     * dropped; `NONE`-keyed entries always count as a match.
     */
    fun localHeaderJars(forHost: Boolean): List<Artifact> {
        // `NONE`-keyed lists pass for both sides, so the same jars can appear in host and device
        // results.
        val match = localHeaderJars.keys.filter { key ->
            if (key == Variant.NONE) true else key.isHost == forHost
        }
        val picked = Variant.preferred(match, forHost)
        // No surviving key, or none preferred, yields an empty list.
        return if (picked != null) localHeaderJars[picked].orEmpty() else emptyList()
    }

    fun rJar(forHost: Boolean): Artifact? =
        Variant.preferred(rJars.keys, forHost)?.let { rJars[it] }

    companion object {
        // Preference order of class-jar kinds; earlier entries win.
        val CLASS_JAR_PRIORITY = listOf(
            ArtifactKind.JARJAR_HEADER_JAR,
            ArtifactKind.HEADER_JAR,
            ArtifactKind.JAVAC_HEADER_JAR,
            ArtifactKind.COMBINED_JAR,
            ArtifactKind.JETIFIED_JAR,
            ArtifactKind.AAR_CLASSES_JAR,
            ArtifactKind.GENRULE_JAR
        )
    }
}
