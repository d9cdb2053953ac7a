package com.android.studio.ml.aida

import kotlin.time.Duration.Companion.seconds

/** How long the geo-lock probe may take before it counts as failed (and so as not geo-locked). */
val GEOLOCK_RPC_DEADLINE = 10.seconds
