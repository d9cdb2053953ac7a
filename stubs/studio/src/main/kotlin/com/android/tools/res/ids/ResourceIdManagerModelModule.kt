// Stand-in for the IDE's com.android.tools.res.ids.ResourceIdManagerModelModule: the module whose resource ids a
// ResourceIdManagerBase keeps.
package com.android.tools.res.ids

interface ResourceIdManagerModelModule
