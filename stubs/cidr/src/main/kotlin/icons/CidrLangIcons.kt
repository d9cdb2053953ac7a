// Stand-in for the C/C++ plug-in's icons.CidrLangIcons: placeholder file type icons, one solid shape each (C blue,
// C++ dark blue).
package icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object CidrLangIcons {
  object FileTypes {
    @JvmField val C: Icon = Disc(Color(0x3F, 0x7F, 0xD0))
    @JvmField val Cpp: Icon = Disc(Color(0x1F, 0x3F, 0x8F))
  }

  private class Disc(private val color: Color) : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = color
      g.fillOval(x + 3, y + 3, 10, 10)
    }

    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }
}
