package com.android.tools.lightbuild.private_.api

/** Told about each dependency that resolution downloads to the cache. */
fun interface HydrateListener {
  fun onHydrated(def: DependencyDef)
}
