package com.android.tools.asfp.soong

/** Applies parsed `SoongIml` definitions to Android Studio by creating the `IMLs`. */
suspend fun ModuleEditor.applyModules(modules: List<SoongIml>) {
  for (module in modules) {
    // Removing first makes reapplying replace a module of the same name.
    removeModule(module.name)
    createModule(module)
  }

  // Runs only after every module in the list has been created.
  resolveSymlinks()
  addDeps(modules)

  removeOrphanModules()
  setupInheritedSdk()
  rearrangeDependencies()
}
