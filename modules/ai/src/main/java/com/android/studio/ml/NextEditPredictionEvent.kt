package com.android.studio.ml

/** A usage event of next-edit prediction, reported to [MetricsReporter]; the reporters log it as it is. */
interface NextEditPredictionEvent
