package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.permodule.BuildPass
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.android.tools.asfp.soong.permodule.RequestedModules
import com.android.tools.asfp.soong.permodule.buildTargets
import com.android.tools.asfp.soong.permodule.resolutionClosure
import java.nio.file.Files
import java.nio.file.Path

/**
 * Of [named] modules, returns those whose resolution closure's
 * [BuildPass.MAIN] outputs all exist on disk under [buildTop].
 */
private fun DependencyBuildService.modulesLackingFilesOnDisk(
  named: Set<String>, model: PerModuleProjectModel, buildTop: Path,
): Set<String> {
  // Builds a new set; [named] is not modified.
  return named.filterTo(HashSet()) { name ->
    val requested = RequestedModules.of(resolutionClosure(model, name).mapTo(HashSet()) { id -> id.id })
    // Keeps the name only if every MAIN target, resolved against [buildTop], exists; a closure
    // with no targets is kept, since all() is true on empty.
    buildTargets(model, requested, BuildPass.MAIN).all { target -> Files.exists(buildTop.resolve(target)) }
  }
}
