@file:JvmName("AidaCompletionModelKt")

package com.android.studio.ml.aida

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Default time limit for each completion call, applied through withDeadlineAfter.
 */
internal val COMPLETION_DEADLINE = 5.toDuration(DurationUnit.SECONDS)
