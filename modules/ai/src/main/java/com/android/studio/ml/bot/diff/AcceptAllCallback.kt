package com.android.studio.ml.bot.diff

/** Whether a session's Accept All is disabled: while a job makes a new result (written from its callers). */
class AcceptAllCallback(private val session: TransformSession) : () -> Boolean {
  override fun invoke(): Boolean = session.hasPendingJobs()
}
