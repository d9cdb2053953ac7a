// Stand-in for the IDE's StudioIcons: each icon is a plain solid square of its own colour.
package icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object StudioIcons {
  /**
   * Paints a 12-pixel square inset 2 pixels in a 16-pixel icon, where the IDE's StudioIcons loads
   * each icon's image.
   */
  private fun square(rgb: Int): Icon = object : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = Color(rgb)
      g.fillRect(x + 2, y + 2, 12, 12)
    }
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }

  object Avd {
    val DEVICE_PHONE = square(0x4285F4)
    val RUN = square(0x34A853)
    val STOP = square(0xEA4335)
    val EDIT = square(0xFBBC05)
    val PAIR_OVER_WIFI = square(0x00ACC1)
    val STATUS_DECORATOR_ONLINE = square(0x0F9D58)
  }

  object Common {
    val ADD = square(0x34A853)
    val DELETE = square(0x9E9E9E)
    val LINK = square(0x3F51B5)
    val REMOVE = square(0x795548)
    val FILTER = square(0x9C27B0)
    val ANDROID_HEAD = square(0x3DDC84)
  }

  object DeviceExplorer {
    val VIRTUAL_DEVICE_PHONE = square(0x5C6BC0)
  }

  object Misc {
    val BUILD_TYPE = square(0x607D8B)
  }

  object Emulator {
    object TV {
      val CHEVRON_UP = square(0x607D8B)
      val CHEVRON_DOWN = square(0x546E7A)
      val CHEVRON_LEFT = square(0x78909C)
      val CHEVRON_RIGHT = square(0x90A4AE)
      val BACK = square(0x8D6E63)
      val HOME = square(0x26A69A)
    }
  }

  object Shell {
    object Toolbar {
      val PROFILER = square(0xE91E63)
      val ATTACH_DEBUGGER = square(0x3C8C3C)
    }
  }
}
