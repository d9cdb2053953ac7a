package icons

import javax.swing.Icon
import javax.swing.ImageIcon

/** The assistant's Swing icons: plain placeholder shapes, one colour and shape each. */
object SmlIcons {
  @JvmField val Logo: Icon = load("logo")
  @JvmField val BotToolWindow: Icon = load("botToolWindow")
  @JvmField val GenericBotToolWindow: Icon = load("genericBotToolWindow")
  @JvmField val BotAvatar: Icon = load("botAvatar")
  @JvmField val AskStudioBot: Icon = load("askStudioBot")
  @JvmField val DownRightArrow: Icon = load("downRightArrow")
  @JvmField val Citations: Icon = load("citations")
  @JvmField val AiActionProvider: Icon = load("aiActionProvider")
  @JvmField val AddDependency: Icon = load("addDependency")

  /** The status bar widget's states: active (green), inactive (grey ring), ignored file (amber), offline (red). */
  object StatusBar {
    @JvmField val Active: Icon = load("statusBarActive")
    @JvmField val Inactive: Icon = load("statusBarInactive")
    @JvmField val Ignored: Icon = load("statusBarIgnored")
    @JvmField val Offline: Icon = load("statusBarOffline")
  }

  private fun load(name: String): Icon = ImageIcon(SmlIcons::class.java.getResource("/icons/sml/$name.png"))
}
