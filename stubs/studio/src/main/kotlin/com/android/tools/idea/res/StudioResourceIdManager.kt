// Stand-in for the IDE's com.android.tools.idea.res.StudioResourceIdManager: the IDE's default resource id manager of
// a module.
package com.android.tools.idea.res

import com.android.tools.res.ids.ResourceIdManagerBase
import com.intellij.openapi.module.Module

class StudioResourceIdManager(module: Module) : ResourceIdManagerBase(AndroidFacetResourceIdManagerModelModule(module))
