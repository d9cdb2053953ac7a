package com.android.studio.ml.buildsystem

/** How a project sync that an agent asked for ended. */
enum class SyncResult { SUCCEEDED, FAILED, UNKNOWN }
