/*
 * Builds and recognizes Soong deploy run configurations for one Blueprint module. Setup makes the
 * configuration deploy through a shell file, with a single Soong build of the module's name as its
 * only before-run task. Matching looks for that same build task. The companion walks up from a PSI
 * element to the enclosing module definition and yields a context only for deployable module
 * types.
 */
package com.android.tools.asfp.run.contexts

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.findUpNotNull
import com.android.altlang.soong.psi.ext.nameValue
import com.android.tools.asfp.run.build.BuildCommand
import com.android.tools.asfp.run.build.SoongBuildBeforeRunTask
import com.android.tools.asfp.run.configs.SoongDeployRunConfiguration
import com.intellij.psi.PsiElement

class AndroidBpDeployContext(override val moduleDef: BlueprintModuleDef) :
    AndroidBpContext<SoongDeployRunConfiguration>() {
    private val moduleName = moduleDef.nameValue
    override fun setupRunConfiguration(config: SoongDeployRunConfiguration): Boolean {
        // Without a module name there is no build target, so the configuration is left untouched
        // and false is returned.
        moduleName ?: return false
        config.deployMethod = SoongDeployRunConfiguration.DeployMethod.SHELL
        config.shellMethod = SoongDeployRunConfiguration.ShellMethod.FILE
        val task = SoongBuildBeforeRunTask()
        task.state.command = BuildCommand.TARGET
        task.state.target = moduleName
        // This replaces any existing before-run tasks, so a configuration set up here is later
        // recognized by matchesRunConfiguration.
        config.beforeRunTasks = listOf(task)
        config.setGeneratedName()
        return true
    }

    /**
     * Any one matching build task is enough; other before-run tasks and the deploy settings are
     * not compared.
     */
    override fun matchesRunConfiguration(config: SoongDeployRunConfiguration) =
        config.beforeRunTasks.any {
            it is SoongBuildBeforeRunTask &&
                    it.state.command == BuildCommand.TARGET &&
                    it.state.target == moduleName
        }

    companion object {
        fun createAndroidBpDeployContext(psiElement: PsiElement): AndroidBpDeployContext? {
            val moduleDef =
                psiElement.findUpNotNull { it as? BlueprintModuleDef } ?: return null
            return if (isDeployable(moduleDef)) {
                AndroidBpDeployContext(moduleDef)
            } else {
                null
            }
        }
    }
}
