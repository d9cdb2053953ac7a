package com.android.studio.ml.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Shows a reference's icon (it has no description of its own: the name beside it tells what it is). */
@Composable
fun Icon(icon: ReferenceIcon, modifier: Modifier = Modifier) {
  org.jetbrains.jewel.ui.component.Icon(key = icon.iconKey, contentDescription = null, modifier = modifier)
}
