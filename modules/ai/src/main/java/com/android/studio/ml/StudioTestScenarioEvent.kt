package com.android.studio.ml

/** A usage event reported to [MetricsReporter]; the reporters log it as it is. */
interface StudioTestScenarioEvent
