package com.android.studio.ml.bot.ui

/** Whose picture a [ProfilePicture] shows. */
enum class AvatarType {
  User,
}
