package org.melrator.ide.api

import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.private_.api.ResolvedAndroidConfig
import java.nio.file.Path

/**
 * Represents a single module of a project.
 *
 * For an Android module, [androidConfig] is non-null; for all other modules it is `null`.
 */
public interface ModuleModel {
    /** The display name of the module. */
    public val name: String

    /** The filesystem path to the module's project root directory. */
    public val modulePath: Path

    /** The module's configuration as read from its `lume.project.kl`. */
    public val moduleConfig: ModuleConfig

    /**
     * The fully-resolved Android configuration of the module,
     * or `null` when this is not an Android module.
     */
    public val androidConfig: ResolvedAndroidConfig? get() = null

    /**
     * All dependencies declared in the module's `lume.project.kl`, organised by the
     * dependency scope.
     */
    public val dependencies: List<ScopedDependenciesModel>

    /** The plugins declared in the module's `lume.project.kl`. */
    public val plugins: PluginsModel
}
