package com.android.studio.ml.util

import org.jetbrains.jewel.ui.icon.IconKey

/** The icon shown beside a query reference or context attachment. */
data class ReferenceIcon(val iconKey: IconKey)
