// Stand-in for Jewel's CheckboxStyle: a checkbox's metrics.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

class CheckboxStyle(val metrics: CheckboxMetrics)

class CheckboxMetrics(val checkboxSize: DpSize, val iconContentGap: Dp)
