package com.android.studio.ml.bot.diff

/** Run when a session's proposal is taken: reports the session to the transform service (written from its callers). */
class TransformSessionCallback(private val session: TransformSession) : () -> Unit {
  override fun invoke() = session.report()
}
