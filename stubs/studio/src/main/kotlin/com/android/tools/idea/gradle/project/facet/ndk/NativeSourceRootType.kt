// Stand-in for the IDE's com.android.tools.idea.gradle.project.facet.ndk.NativeSourceRootType: C/C++ source roots.
package com.android.tools.idea.gradle.project.facet.ndk

import org.jetbrains.jps.model.module.JpsModuleSourceRootType

object NativeSourceRootType : JpsModuleSourceRootType<Any>(false)
