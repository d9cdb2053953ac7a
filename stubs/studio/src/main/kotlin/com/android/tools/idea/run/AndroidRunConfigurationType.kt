// Stand-in for the IDE's com.android.tools.idea.run.AndroidRunConfigurationType: the "Android App" run configurations.
package com.android.tools.idea.run

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.openapi.project.Project

class AndroidRunConfigurationType private constructor() : ConfigurationType {
  override val id: String = "AndroidRunConfigurationType"
  override val displayName: String = "Android App"

  private val factory = object : ConfigurationFactory(this) {
    override fun createTemplateConfiguration(project: Project) = AndroidRunConfiguration(project, this)
  }

  override val configurationFactories: Array<ConfigurationFactory> get() = arrayOf(factory)

  fun getFactory(): ConfigurationFactory = factory

  companion object {
    /**
     * This stub keeps its own single instance, unlike the IDE, which looks up the type registered
     * as an extension.
     */
    private val instance = AndroidRunConfigurationType()

    @JvmStatic fun getInstance(): AndroidRunConfigurationType = instance
  }
}
