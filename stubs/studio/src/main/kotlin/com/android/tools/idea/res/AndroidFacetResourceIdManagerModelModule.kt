// Stand-in for the IDE's com.android.tools.idea.res.AndroidFacetResourceIdManagerModelModule: a module's resource id
// model, as the IDE's resource id managers take it.
package com.android.tools.idea.res

import com.android.tools.res.ids.ResourceIdManagerModelModule
import com.intellij.openapi.module.Module

class AndroidFacetResourceIdManagerModelModule(val module: Module) : ResourceIdManagerModelModule
