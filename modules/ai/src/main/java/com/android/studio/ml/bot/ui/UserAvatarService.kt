package com.android.studio.ml.bot.ui

import com.android.studio.ml.bot.ui.compose.timeline.userAvatarPlaceholder
import androidx.compose.ui.graphics.toAwtImage
import javax.swing.Icon
import javax.swing.ImageIcon

/** The signed-in user's avatar for exports (application service): no one signs in here, so the timeline's placeholder. */
class UserAvatarService {
  val userAvatar: Icon by lazy { ImageIcon(userAvatarPlaceholder.toAwtImage()) }
}
