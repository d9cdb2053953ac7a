package com.android.studio.ml.journeys

/** Where a journey action stands in a run: not run, queued, running, or its outcome. */
enum class TestStatus { NONE, SCHEDULED, LOADING, PASSED, FAILED, SKIPPED, CANCELLED }
