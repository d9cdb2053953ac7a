/*
 * Provides a reusable composable that shows the platform's general warning icon, labelled
 * "Warning" for accessibility.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.info

import androidx.compose.runtime.Composable
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
internal fun WarningIcon() {
    Icon(
        AllIconsKeys.General.Warning,
        contentDescription = "Warning"
    )
}
