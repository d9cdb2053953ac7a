// Stand-in for the IDE's com.android.tools.adtui.stdui.CommonTextBorder: the thin grey border of a text field.
package com.android.tools.adtui.stdui

import java.awt.Color
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder
import javax.swing.border.LineBorder

class CommonTextBorder : CompoundBorder(LineBorder(Color(0xB0, 0xB0, 0xB0)), EmptyBorder(2, 4, 2, 4))
