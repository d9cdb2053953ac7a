package com.android.studio.ml.journeys

import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts

/** An action's place in the last run and what its steps left behind. */
data class TestResult(val testStatus: TestStatus, val artifacts: List<JourneyActionArtifacts>)
