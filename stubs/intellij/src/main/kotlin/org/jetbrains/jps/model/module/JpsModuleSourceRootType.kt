// Stand-in for the JPS model's org.jetbrains.jps.model.module.JpsModuleSourceRootType: a kind of source root.
package org.jetbrains.jps.model.module

abstract class JpsModuleSourceRootType<P : Any>(val isForTests: Boolean)
