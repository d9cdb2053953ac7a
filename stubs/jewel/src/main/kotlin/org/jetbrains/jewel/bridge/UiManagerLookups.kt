// Stand-in for the Jewel bridge's look-and-feel lookups: values read from Swing's UIManager by key, with the
// caller's default where the look and feel has none.
package org.jetbrains.jewel.bridge

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import javax.swing.UIManager

fun retrieveColorOrUnspecified(key: String): Color = UIManager.getColor(key)?.toComposeColor() ?: Color.Unspecified

fun retrieveIntAsDp(key: String, default: Dp? = null): Dp =
  (UIManager.get(key) as? Int)?.dp ?: default ?: error("Look-and-feel key $key is not set")

fun retrieveIntAsDpOrUnspecified(key: String): Dp = (UIManager.get(key) as? Int)?.dp ?: Dp.Unspecified

fun retrieveArcAsCornerSizeOrDefault(key: String, default: CornerSize): CornerSize =
  (UIManager.get(key) as? Int)?.let { CornerSize((it / 2).dp) } ?: default

fun retrieveInsetsAsPaddingValues(key: String, default: PaddingValues? = null): PaddingValues =
  UIManager.getInsets(key)?.let { PaddingValues(it.left.dp, it.top.dp, it.right.dp, it.bottom.dp) }
    ?: default ?: error("Look-and-feel key $key is not set")
