package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.journeys.TestStatus
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** An Icon composable indicating current run configuration test status. */
@Composable
fun TestResultIcon(modifier: Modifier = Modifier, testResult: TestStatus) {
  // Every state renders at 16.dp, so switching from the spinner to an icon keeps the same
  // footprint. Because the when is returned as a value, it must cover every TestStatus.
  return when(testResult) {
    TestStatus.LOADING -> CircularProgressIndicator(modifier = modifier.size(16.dp))
    TestStatus.PASSED -> Icon(modifier = modifier.size(16.dp), key = AllIconsKeys.General.GreenCheckmark, contentDescription = "Test Passed")
    TestStatus.FAILED -> Icon(modifier = modifier.size(16.dp), key = AllIconsKeys.RunConfigurations.TestFailed, contentDescription = "Test Failed")
    TestStatus.SCHEDULED -> Icon(modifier = modifier.size(16.dp), key = AllIconsKeys.RunConfigurations.TestNotRan, contentDescription = "Test Scheduled")
    TestStatus.SKIPPED -> Icon(modifier = modifier.size(16.dp), key = AllIconsKeys.RunConfigurations.TestIgnored, contentDescription = "Test Skipped")
    TestStatus.CANCELLED -> Icon(modifier = modifier.size(16.dp), key = AllIconsKeys.RunConfigurations.TestTerminated, contentDescription = "Test Failed")
    // NONE emits nothing, so no space is reserved for the icon.
    TestStatus.NONE -> {}
  }
}
