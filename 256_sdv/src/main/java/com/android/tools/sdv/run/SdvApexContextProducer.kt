/*
 * Creates and recognizes SDV APEX deploy run configurations from a location in a Blueprint file.
 * Setup and matching both walk up from the PSI element to the enclosing module definition, require
 * its type text to be exactly "apex", and read the unquoted "name" value. Setup stores that name
 * in the configuration, while matching compares it with the stored name.
 */
package com.android.tools.sdv.run

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.findUpNotNull
import com.android.altlang.soong.psi.ext.getValueExpr
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement

class SdvApexContextProducer : LazyRunConfigurationProducer<SdvApexRunConfiguration>() {
  override fun getConfigurationFactory(): ConfigurationFactory {
    return ConfigurationTypeUtil.findConfigurationType(SdvApexRunConfigurationType::class.java)
      .configurationFactories[0]
  }

  override fun setupConfigurationFromContext(
    configuration: SdvApexRunConfiguration,
    context: ConfigurationContext,
    sourceElement: Ref<PsiElement>,
  ): Boolean {
    val element = sourceElement.get() ?: return false
    val def = element.findUpNotNull() { it as? BlueprintModuleDef } ?: return false
    if (def.moduleType.text != "apex") return false

    val apexName = def.map.getValueExpr("name")?.unquotedText ?: return false

    configuration.apexName = apexName
    configuration.name = "Deploy $apexName"

    // Replaces the source element with the module definition, so the new configuration is tied to
    // the whole module rather than to the clicked token.
    sourceElement.set(def)
    return true
  }

  override fun isConfigurationFromContext(
    configuration: SdvApexRunConfiguration,
    context: ConfigurationContext,
  ): Boolean {
    val element = context.psiLocation ?: return false
    val def = element.findUpNotNull() { it as? BlueprintModuleDef } ?: return false
    if (def.moduleType.text != "apex") return false
    val apexName = def.map.getValueExpr("name")?.unquotedText ?: return false
    // Matching uses only the APEX name, so a renamed configuration still matches its module.
    return configuration.apexName == apexName
  }
}
