package com.android.tools.asfp.querysync

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.findUpNotNull
import com.android.altlang.soong.psi.index.BlueprintModuleDefFieldIndexer
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurationChooser

/**
 * A chooser for resolve configurations in the ASfP Query Sync project. For now, it picks
 * configurations by this order:
 *
 *   1.  `cc_binary` targets are preferred over `cc_test` targets
 *   2.  Configurations with shorter names are preferred over those with longer names
 *   3.  Configurations with lexicographically smaller names are preferred over the others
 *
 * If no configurations are available, null will be returned.
 */
class AsfpResolveConfigurationChooser : OCResolveConfigurationChooser {
  override fun selectSuitableResolveConfiguration(
    project: Project,
    configurations: MutableCollection<out OCResolveConfiguration>
  ): OCResolveConfiguration? {
    // An empty collection gives null. Equal keys keep input order because sortedWith is stable.
    return configurations
      .map { it to getModuleType(project, it.name) }
      .sortedWith(
        compareBy<Pair<OCResolveConfiguration, String?>> {
          // A null type from dumb mode or a missing module ranks 2, like any other type, so only
          // name length and then the name decide. cc_test_host ties with cc_test.
          when (it.second) {
            "cc_binary" -> 0
            "cc_test_host", "cc_test" -> 1
            else -> 2
          }
        }
          .thenBy { it.first.name.length }
          .thenBy { it.first.name }
      )
      .firstOrNull()
      ?.first
  }

  override fun selectPreselectedResolveConfiguration(
    project: Project,
    configurations: MutableList<out OCResolveConfiguration>
  ): OCResolveConfiguration? {
    return super.selectPreselectedResolveConfiguration(project, configurations)
  }

  private fun getModuleType(project: Project, moduleName: String): String? {
    // The index can't be queried while indexing runs, so the type is reported as unknown instead.
    if (DumbService.getInstance(project).isDumb) {
      return null
    }

    val matchingModuleDefs = BlueprintModuleDefFieldIndexer
      .Util
      .getModuleDefByName(project, moduleName)

    for (stringExpr in matchingModuleDefs) {
      // The first definition enclosed by a BlueprintModuleDef with a type wins. Definitions
      // without one are skipped by continue.
      return stringExpr.findUpNotNull { it as? BlueprintModuleDef }?.moduleType?.text ?: continue
    }
    return null
  }
}
