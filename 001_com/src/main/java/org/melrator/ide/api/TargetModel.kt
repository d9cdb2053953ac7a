package org.melrator.ide.api

import java.nio.file.Path
import org.melrator.ide.api.model.schema.OutputType

/**
 * Represents a single target inside a `targets {}` or `default targets {}` block.
 *
 * Example — given the following in `lume.project.kl`:
 * ```kotlin
 * targets {
 *     create("android_JVM") {
 *         sources = true
 *         androidApp {
 *             android {
 *                 applicationId = "com.example.app"
 *                 ...
 *             }
 *         }
 *     }
 * }
 * ```
 * `targetName` is `"android_JVM"`.
 */
public interface TargetModel {
    /** The original name used in `create("...")`, e.g. `"android_JVM"` or `"androidLibrary"`. */
    public val targetName: String

    /**
     * For `default targets {}` entries: the bare platform name (`"android"` or `"desktop"`).
     * For named `targets {}` entries: equal to [targetName].
     */
    public val simpleTargetName: String

    /** The relative path of the output file, or `null` if there is none. */
    public val relativeOutputFile: Path?

    /** The source sets the compiler resolves when compiling this target. */
    public val applicableSourceSets: List<String>

    /** The output rules declared in nested block sub-scopes, e.g. `androidApp { output { ... } }`. */
    public val outputs: List<OutputModel>

    /** Pipeline steps declared inline inside this target, e.g. `custom("name") { ... }`. */
    public val intermediates: List<IntermediateModel>

    /** The packaging output type for this target. */
    public val outputType: OutputType

    /** The packaging profile name declared via `profile = "..."`, or `null` if not set. */
    public val packagingProfile: String?

    /**
     * `true` when this target came from a `default targets {}` block (single-project shorthand).
     * `false` for explicit `targets {}` or module-based entries.
     */
    public val isDefault: Boolean get() = false

    /**
     * The `simpleTargetName` of the parent target when this is a synthetic child in a
     * `default targets {}` block (e.g. `"desktop_binaries"` is a synthetic child of `"desktop"`).
     * `null` for all other targets.
     */
    public val extendsTarget: String? get() = null

    /**
     * Module names that must be built before this target.
     * Empty when the target has no inter-module dependencies.
     */
    public val directModuleDependencies: List<String> get() = emptyList()
}
