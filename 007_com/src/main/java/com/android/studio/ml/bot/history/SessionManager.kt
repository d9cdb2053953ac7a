package com.android.studio.ml.bot.history

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ResponseMode

/**
 * Sessions are scoped by user and response mode. getSession takes the mode from sessionInfo rather
 * than a separate argument.
 */
interface SessionManager {
  /** Returns a list of the available saved sessions for the user in this instance of Studio. */
  fun availableSessions(userInfo: Authenticator.UserInfo, responseMode: ResponseMode): List<SessionInfo>

  /** Creates a new empty session, for a given user */
  fun createSession(userInfo: Authenticator.UserInfo, responseMode: ResponseMode, sessionTitle: String): Session?

  /** Returns the session described by [sessionInfo] for the given user. */
  fun getSession(userInfo: Authenticator.UserInfo, sessionInfo: SessionInfo): Session?
}
