package com.android.studio.ml.bot.ui.onboarding

/** Marks the format of a text. */
object RichText {
  /** The text is Markdown. */
  @Target(AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE, AnnotationTarget.FUNCTION)
  @Retention(AnnotationRetention.SOURCE)
  annotation class Markdown
}
