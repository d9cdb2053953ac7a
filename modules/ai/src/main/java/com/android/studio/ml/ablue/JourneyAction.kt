package com.android.studio.ml.ablue

/** One step of a Journey: a high-level action on the running app, in the user's words. */
data class JourneyAction(val desc: String)
