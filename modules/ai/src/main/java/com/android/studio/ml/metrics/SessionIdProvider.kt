package com.android.studio.ml.metrics

import java.util.UUID

/** The id of this IDE session, sent with each model request so the service can group them. */
object SessionIdProvider {
  private val id: String = UUID.randomUUID().toString()

  val sessionId: String
    @JvmName("currentSessionId") get() = id

  fun getSessionId(): String = id
}
