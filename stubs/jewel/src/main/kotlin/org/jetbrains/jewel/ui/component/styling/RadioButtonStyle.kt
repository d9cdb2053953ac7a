// Stand-in for Jewel's RadioButtonStyle: a radio button's metrics.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

class RadioButtonStyle(val metrics: RadioButtonMetrics)

class RadioButtonMetrics(val radioButtonSize: DpSize, val iconContentGap: Dp)
