package com.android.tools.lightbuild.private_.api

import java.io.File

/** Where downloaded dependencies are cached: `lume.cache.dir`, else `$LUME_CACHE`, else `~/.lume/cache`. */
object LumeCache {
  fun getCacheDir(override: File? = null): File =
    override ?: File(System.getProperty("lume.cache.dir") ?: System.getenv("LUME_CACHE") ?: "${System.getProperty("user.home")}/.lume/cache")
}
