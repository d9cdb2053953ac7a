/*
 * Provides the shared base for Soong run configurations. It keeps each configuration's environment
 * settings in SoongRunConfigurationOptions and reads the build top and lunch target from the
 * project's AsfpProjectManager. The environmentVariables property packs the stored user map and
 * the inherit flag into one EnvironmentVariables value, and commandEnvironment lays that value
 * over the project's variables. The nested settings editor loads those values into a text field on
 * construction and reset, and writes them back on apply. The map getters and setters copy with
 * toMutableMap, so callers never hold the stored map itself.
 */
package com.android.tools.asfp.run.configs

import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.run.env.EnvironmentVariables
import com.android.tools.asfp.run.env.EnvironmentVariablesTextFieldWithBrowseButton
import com.google.common.annotations.VisibleForTesting
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.icons.AllIcons
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

@Suppress("UnstableApiUsage")
abstract class SoongRunConfigurationBase(
    project: Project,
    factory: ConfigurationFactory,
    name: String
) : LocatableConfigurationBase<SoongRunConfigurationOptions>(project, factory, name) {

    /**
     * Casts the generic options to the Soong options type. SoongTestRunConfigurationType declares
     * a subclass as its options class, so the cast holds for its configurations.
     */
    private val settings
        get() = options as SoongRunConfigurationOptions

    /**
     * The checkout's build top (kept in the project's metadata, or moved there from the config's
     * legacy `repo`); null when the project has none.
     */
    val workingDirectory: String?
        get() = AsfpProjectManager.getInstance(project).getAndroidBuildTopPathOrNull()?.toString()

    /**
     * This is null when there is no config or no lunch value, and also when the value is blank,
     * such as "  ".
     */
    val projectLunchTarget: String?
        get() = AsfpProjectManager.getInstance(project).asfpConfig?.lunch?.takeIf { it.isNotBlank() }

    /**
     * Each read returns a fresh copy, so editing the returned map changes nothing stored. The
     * change only persists when the map is assigned back.
     */
    private var userEnvironmentVariables: MutableMap<String, String>
        get() = settings.userEnvironmentVariables.toMutableMap()
        set(value) {
            settings.userEnvironmentVariables = value.toMutableMap()
        }
    private var shouldInheritEnvFromConfig: Boolean
        get() = settings.shouldInheritEnvFromConfig
        set(value) {
            settings.shouldInheritEnvFromConfig = value
        }

    override fun getConfigurationEditor(): SettingsEditor<out SoongRunConfigurationBase> {
        return SoongRunConfigurationBaseSettingsEditor(this)
    }

    /**
     * The setter writes both stored fields. For example, if the project has A=1 and B=2 and the
     * user has B=3, commandEnvironment gives A=1 and B=3 when inheriting, and only B=3 when not.
     */
    var environmentVariables: EnvironmentVariables
        get() = EnvironmentVariables(userEnvironmentVariables, shouldInheritEnvFromConfig)
        set(value) {
            userEnvironmentVariables = value.vars.toMutableMap()
            shouldInheritEnvFromConfig = value.shouldInheritFromConfig
        }

    /** The command's environment: the project config's variables, when inherited, overridden by the user's. */
    val commandEnvironment: Map<String, String>
        get() = with(environmentVariables) {
            (if (shouldInheritFromConfig) AsfpProjectManager.getInstance(project).environmentVariables else emptyMap()) + vars
        }

    /**
     * Being nested, the editor can assign the outer class's private environment properties in
     * applyEditorTo.
     */
    open class SoongRunConfigurationBaseSettingsEditor<T : SoongRunConfigurationBase>(
        config: T,
    ) : SettingsEditor<T>() {
        /**
         * Seeded with the configuration's environment when the editor is built. Its env value is
         * what applyEditorTo copies back.
         */
        @VisibleForTesting
        val environmentTextField = EnvironmentVariablesTextFieldWithBrowseButton(
            config.project,
            config.environmentVariables
        )

        private val panel = panel {
            collapsibleGroup("Advanced Settings") {
                row {
                    icon(AllIcons.General.Warning).gap(RightGap.SMALL)
                    label(
                        "Modifying these may invalidate Soong build cache - proceed with caution!"
                    )
                }
                row("Environment variables:") {
                    cell(environmentTextField).align(AlignX.FILL)
                }.rowComment("Semicolon-separated list of vars: KEY1=VAL1; KEY2=VAL2")
            }.topGap(TopGap.SMALL)
        }

        /**
         * Registering with the project as parent disposes the editor no later than the project.
         * resetUI fills the field before the panel is first shown.
         */
        init {
            Disposer.register(config.project, this)
            resetUI(config)
        }

        private fun resetUI(config: T) {
            environmentTextField.reset(config.environmentVariables)
        }

        override fun resetEditorFrom(config: T) {
            resetUI(config)
        }

        /**
         * Copies the field's current map and flag into the configuration. Both setters copy again,
         * so the field and the options never share a map.
         */
        override fun applyEditorTo(config: T) {
            config.userEnvironmentVariables = environmentTextField.env.vars.toMutableMap()
            config.shouldInheritEnvFromConfig = environmentTextField.env.shouldInheritFromConfig
        }

        /**
         * Returns the same panel instance built at construction on every call.
         */
        override fun createEditor(): JComponent {
            return panel
        }
    }
}
