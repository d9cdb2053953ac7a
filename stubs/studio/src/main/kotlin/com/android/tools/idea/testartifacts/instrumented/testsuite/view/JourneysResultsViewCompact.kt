// Stand-in for the IDE's JourneysResultsViewCompact: one artifact of a journey step, its screenshot above its place
// in the step ("2 / 3") and the model's reasoning.
package com.android.tools.idea.testartifacts.instrumented.testsuite.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts

@Composable
fun JourneysResultsViewCompact(modifier: Modifier = Modifier, artifact: JourneyActionArtifacts, index: Int, total: Int) {
  Column(modifier.padding(8.dp)) {
    artifact.screenshotImage?.let { JourneyScreenshot(Modifier.weight(1f), it) }
    BasicText("${index + 1} / $total")
    artifact.reasoning?.let { BasicText(it) }
  }
}
