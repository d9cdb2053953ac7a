// Stand-in for the host's com.android.tools.idea.util.androidFacet: a module's Android facet, if it has one.
package com.android.tools.idea.util

import com.intellij.openapi.module.Module
import org.jetbrains.android.facet.AndroidFacet

val Module.androidFacet: AndroidFacet?
  get() = AndroidFacet.getInstance(this)
