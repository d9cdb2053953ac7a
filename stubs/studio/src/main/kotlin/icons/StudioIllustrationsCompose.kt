// Stand-in for the IDE's StudioIllustrationsCompose: keys of its illustrations for Compose, drawn as plain placeholders.
package icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

object StudioIllustrationsCompose {
  object Wizards {
    val noActivity = IntelliJIconKey("studio/illustrations/wizards/no_activity.svg", "studio/illustrations/wizards/no_activity.svg", StudioIllustrationsCompose::class.java)
  }
}
