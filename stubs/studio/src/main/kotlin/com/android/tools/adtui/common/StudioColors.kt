// Stand-in for the IDE's com.android.tools.adtui.common colours.
package com.android.tools.adtui.common

import java.awt.Color
import javax.swing.UIManager

val primaryContentBackground: Color
  get() = UIManager.getColor("Panel.background") ?: Color.WHITE
