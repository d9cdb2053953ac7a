package com.android.studio.ml.journeys.gradle

import com.intellij.openapi.util.Key

/** Set (true) on the Gradle execution settings of a Journeys test run; [JourneysGradleTaskManager] configures only those. */
@JvmField val JOURNEYS_RUN_CONFIG_USER_KEY: Key<Boolean> = Key.create("journeys.run.config")
