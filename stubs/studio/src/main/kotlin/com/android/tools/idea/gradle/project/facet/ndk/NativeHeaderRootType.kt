// Stand-in for the IDE's com.android.tools.idea.gradle.project.facet.ndk.NativeHeaderRootType: C/C++ header roots.
package com.android.tools.idea.gradle.project.facet.ndk

import org.jetbrains.jps.model.module.JpsModuleSourceRootType

object NativeHeaderRootType : JpsModuleSourceRootType<Any>(false)
