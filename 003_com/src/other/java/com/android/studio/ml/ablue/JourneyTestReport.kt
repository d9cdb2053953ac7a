/*
 * Wraps every journey action in an Action that records its steps and grading.
 */
package com.android.studio.ml.ablue

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class JourneyTestReport(journeyAction: List<JourneyAction>) {
    internal val actions = journeyAction.map{Action(it)}
}
