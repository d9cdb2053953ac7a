/*
 * Holds shared icons; JvmField exposes Logo to Java as a static field.
 */
package com.android.tools.asfp.icons

import androidx.compose.runtime.internal.StabilityInferred
import javax.swing.Icon
import kotlin.jvm.JvmField

@StabilityInferred(parameters = 1)
object AsfpIcons {
  @JvmField val Logo: Icon = AsfpIcon("/icons/asfp-logo.svg")
}
