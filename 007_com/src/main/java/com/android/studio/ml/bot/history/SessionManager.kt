package com.android.studio.ml.bot.history

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ResponseMode
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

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

  /** Removes the session described by [sessionInfo] and its stored history. */
  fun deleteSession(userInfo: Authenticator.UserInfo, sessionInfo: SessionInfo)

  /** Whose sessions: the signed-in user's, or, with no one signed in, the local user's. */
  sealed interface User {
    val userInfo: Authenticator.UserInfo

    data object Guest : User {
      override val userInfo: Authenticator.UserInfo get() = Authenticator.AuthState.LOCAL_USER
    }

    data class Authenticated(val profileInfo: Authenticator.UserInfo) : User {
      override val userInfo: Authenticator.UserInfo get() = profileInfo
    }
  }

  fun availableSessions(user: User, responseMode: ResponseMode): List<SessionInfo> = availableSessions(user.userInfo, responseMode)

  fun createSession(user: User, responseMode: ResponseMode, sessionTitle: String): Session? =
    createSession(user.userInfo, responseMode, sessionTitle)

  fun getSession(user: User, sessionInfo: SessionInfo): Session? = getSession(user.userInfo, sessionInfo)

  fun deleteSession(user: User, sessionInfo: SessionInfo) = deleteSession(user.userInfo, sessionInfo)

  companion object {
    fun getInstance(project: Project): SessionManager = project.service<SessionManager>()
  }
}
