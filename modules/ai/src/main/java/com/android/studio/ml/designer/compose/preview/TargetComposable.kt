package com.android.studio.ml.designer.compose.preview

/** A Composable function that a preview is generated for, by its name. */
data class TargetComposable(val composableName: String)
