// Stand-in for the IDE's StudioIllustrations: each illustration is a plain solid square of its own colour.
package icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object StudioIllustrations {
  private fun square(rgb: Int, size: Int): Icon = object : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = Color(rgb)
      g.fillRect(x, y, size, size)
    }
    override fun getIconWidth() = size
    override fun getIconHeight() = size
  }

  object Common {
    val PLAY_CONSOLE = square(0x01875F, 64)
    val PLAY_CONSOLE_ICON = square(0x01875F, 16)
  }
}
