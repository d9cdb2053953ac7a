package com.android.studio.ml.enterprise.login

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GiasUserInfoPersister
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.enterprise.GiasUserTypeFetcher
import com.intellij.openapi.diagnostic.thisLogger

/**
 * Resolves a signed-in user's kind of account ([UserInfoState]) from the tier check, falling back to the variant
 * stored for the user; both the business sign-in ([GiasLoginPageController]) and the Studio models onboarding
 * ([StudioModelsOnboardingController]) ask it.
 */
class GeminiUserResolver(
  private val persister: GiasUserInfoPersister,
  private val giasUserTypeFetcher: GiasUserTypeFetcher,
  private val studioBotFlags: StudioBotFlags,
  private val metricsReporter: MetricsReporter,
) {
  sealed interface UserInfoState {
    /**
     * The state where we know that a Dasher user is signed in, but the user has yet to choose a
     * product variant.
     */
    data class UndecidedDasher(val authState: Authenticator.AuthState.Authorized) : UserInfoState

    /** The state where user info has been resolved. */
    data class Resolved(val userInfo: GeminiUserInfo) : UserInfoState
  }

  /** Returns the user info state corresponding to the given auth state. */
  suspend fun resolveUser(authState: Authenticator.AuthState): UserInfoState? {
    // Any state other than Authorized, including signed-out ones, resolves to null.
    if (authState !is Authenticator.AuthState.Authorized) return null

    // We should only do a tier check if GIAS is supported at all.
    if (!studioBotFlags.supportGiasEnterprise()) return UserInfoState.Resolved(GeminiUserInfo.Free)

    return when (val result = giasUserTypeFetcher.fetchUserType(authState)) {
      // We have definitive information about the user's tier.
      is GiasUserTypeFetcher.Result.Consumer -> {
        metricsReporter.logConfigurationEvent(ConfigurationEvent(
          isFreeUser = true,
        ))
        UserInfoState.Resolved(result.displayName?.let { GeminiUserInfo.Consumer(it, result.upgradeMessage) } ?: GeminiUserInfo.Free)
      }
      is GiasUserTypeFetcher.Result.Business -> {
        metricsReporter.logConfigurationEvent(ConfigurationEvent(
          isBusinessUser = true,
        ))
        UserInfoState.Resolved(GeminiUserInfo.Business)
      }
      is GiasUserTypeFetcher.Result.DasherUserChoice -> {
        // A variant chosen earlier and persisted skips the selection pages. Only a Dasher user
        // with no stored choice is UndecidedDasher.
        val existingUserInfo = persister.getUserInfo(authState)
        if (existingUserInfo != null) {
          UserInfoState.Resolved(existingUserInfo)
        }
        else {
          UserInfoState.UndecidedDasher(authState)
        }
      }

      // We could not fetch the user tier.
      is GiasUserTypeFetcher.Result.Unknown -> {
        // Fall back to the previously stored user info, if there is any.
        val existingUserInfo = persister.getUserInfo(authState)
        if (existingUserInfo != null) {
          logger.warn("Failed to fetch user tier; falling back to stored variant $existingUserInfo")
          UserInfoState.Resolved(existingUserInfo)
        }
        else {
          logger.warn("Failed to fetch user tier; falling back to null")
          // Null yields the Unauthorized page and null userInfo even though authState is
          // Authorized.
          null
        }
      }
    }
  }

  companion object {
    private val logger = thisLogger()
  }
}
