// Stand-in for the Jewel bridge's typography helpers: the small, medium and regular text styles.
package org.jetbrains.jewel.bridge

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import org.jetbrains.jewel.ui.component.Typography

@Composable fun Typography.small(): TextStyle = small
@Composable fun Typography.medium(): TextStyle = medium
@Composable fun Typography.regular(): TextStyle = regular
