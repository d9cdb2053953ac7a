package com.android.studio.ml.metrics

import com.intellij.ide.util.PropertiesComponent

/** The IDE setting under which the user agreed to send usage statistics; off until the user turns it on. */
const val ANALYTICS_OPT_IN_KEY = "com.android.studio.ml.analyticsOptedIn"

/** Whether the user agreed to send usage statistics: only then do usage events leave the machine. */
fun isAnalyticsOptedIn(): Boolean = PropertiesComponent.getInstance().getBoolean(ANALYTICS_OPT_IN_KEY, false)
