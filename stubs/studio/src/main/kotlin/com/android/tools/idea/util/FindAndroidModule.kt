// Stand-in for the host's com.android.tools.idea.util.findAndroidModule: the module of a module's Android facet (this
// host keeps no module groups, so it is the module itself when it has the facet).
package com.android.tools.idea.util

import com.intellij.openapi.module.Module

fun Module.findAndroidModule(): Module? = takeIf { androidFacet != null }
