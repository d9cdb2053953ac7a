/*
 * Decides whether the signed-in user is a business user, a consumer or a Dasher-choice user for
 * the assistant. A flag can force the Dasher choice outright. Otherwise a loadCodeAssist call
 * returns the user's tiers, which are looked up in a server-flag mapping from tier id to type,
 * display name and upgrade message. Any exception falls back to a result based only on login
 * state.
 */
package com.android.studio.ml.enterprise

import com.android.studio.ml.Authenticator.AuthState.Authorized
import com.android.studio.ml.StudioBotLoginFeature
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.StudioBotFlags.Companion.DasherAccountSupportMode
import com.android.studio.ml.enterprise.GiasUserTypeFetcher.Result
import com.android.tools.idea.serverflags.ServerFlagService
import com.android.tools.idea.serverflags.protos.StudioUserTiers
import com.android.tools.idea.serverflags.protos.StudioUserTiers.TierMetadata.UserType
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.api.services.cloudcode_pa.v1internal.model.UserTier
import com.google.gct.login2.LoginFeature
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger

class GiasUserTypeFetcherImpl(
  private val aiPluginApi: AiPluginApi = ApplicationManager.getApplication().getService(AiPluginApi::class.java)
      ?: throw RuntimeException(
          "Cannot find service ${AiPluginApi::class.java.name} (classloader=${AiPluginApi::class.java.classLoader}, client=${ClientId.currentOrNull})"),
) :
  GiasUserTypeFetcher {
  private val logger = Logger.getInstance(GiasUserTypeFetcherImpl::class.java)

  override suspend fun fetchUserType(
    authState: Authorized
  ): Result? {
    logger.debug("Refreshing variants")

    // In Always mode the backend is never queried.
    if (StudioBotFlags.getInstance().supportGiasDasherAccounts() == DasherAccountSupportMode.Always) {
      return Result.DasherUserChoice()
    }

    try {
      val request = LoadCodeAssistRequest()
      request.metadata = PluginInfoUtil.buildClientMetadata()
      logger.info("Request to loadCodeAssist: ${request.toPrettyString()}")
      val response = aiPluginApi.loadCodeAssist(request)
      logger.info("Response from loadCodeAssist: ${response.toPrettyString()}")

      // May be null when the flag is absent. Lookups then yield null display names and upgrade
      // messages, and the classification rests only on the tier's project field.
      val tierInfoMap = ServerFlagService.getInstance().getProtoOrNull(
        "$STUDIO_BOT_USER_TIER_MAPPING_DIR_NAME/$STUDIO_BOT_USER_TIER_MAPPING_FLAG_NAME",
        StudioUserTiers.getDefaultInstance(),
      )

      // The paid tier takes precedence over the current tier. The final branch runs only when both
      // are null, so getTierTypeOrDefault always receives a null tier there and uses the
      // default-tier entry.
      return response.paidTier?.let {
        getTierType(it, tierInfoMap)
      } ?: response.currentTier?.let {
        getTierType(it, tierInfoMap)
      } ?: when {
        StudioBotFlags.getInstance().supportGiasDasherAccounts() == DasherAccountSupportMode.Auto && isUnlicensedDasher(response) ->
          Result.DasherUserChoice()
        else -> getTierTypeOrDefault(response.currentTier, tierInfoMap)
      }
    }
    catch (e: Exception) {
      // Swallowed so that control reaches the login-based fallback below. That fallback is reached
      // only through this path, since every branch of the try returns.
      logger.warn("Failed to fetch product variant", e)
    }

    return when {
      // A logged-in user whose tier could not be fetched is treated as Free tier; otherwise the
      // result is Unknown.
      LoginFeature.feature(StudioBotLoginFeature::class.java)
        .isLoggedIn(authState.profileInfo.email) -> {
        logger.warn("Failed to fetch user tier as the user does not have the Cloud OAuth scope; falling back to Free")
        Result.Consumer()
      }
      else -> Result.Unknown()
    }
  }

  /**
   * A tier counts as business when its mapping says BUSINESS, or when it needs a user-defined
   * project even with no mapping entry. For example, an unmapped tier with that field true gives
   * Business(null, null).
   */
  private fun getTierType(tier: UserTier, tierInfoMap: StudioUserTiers?): Result {
    val tierInfo = tierInfoMap?.tiersMap?.get(tier.id)
    return if (tierInfo?.userType == UserType.BUSINESS ||
               tier.userDefinedCloudaicompanionProject == true) {
      Result.Business(tierInfo?.displayName, tierInfo?.upgradeMessage)
    } else {
      Result.Consumer(tierInfo?.displayName, tierInfo?.upgradeMessage)
    }
  }

  /**
   * Unlike getTierType, an unmapped or null tier falls back to the default-tier entry before
   * classifying.
   */
  private fun getTierTypeOrDefault(tier: UserTier?, tierInfoMap: StudioUserTiers?): Result {
    val tierInfo = tierInfoMap?.tiersMap?.get(tier?.id) ?: tierInfoMap?.tiersMap?.get(STUDIO_BOT_DEFAULT_TIER_ID)
    return if (tierInfo?.userType == UserType.BUSINESS ||
               tier?.userDefinedCloudaicompanionProject == true) {
      Result.Business(tierInfo?.displayName, tierInfo?.upgradeMessage)
    } else {
      Result.Consumer(tierInfo?.displayName, tierInfo?.upgradeMessage)
    }
  }

  /**
   * Returns true if the user has no current tier and every allowed tier requires a
   * user-defined project.
   */
  private fun isUnlicensedDasher(response: LoadCodeAssistResponse): Boolean {
    val noCurrentLicense = (response.currentTier == null)
    val allowedTiers = response.allowedTiers
    // A null or empty list yields false, so a response with no allowed tiers is not treated as an
    // unlicensed Dasher user. For example, no current tier plus two allowed tiers that both
    // require a project gives true.
    val allAllowedTiersRequireSpecifiedProject = (allowedTiers != null && allowedTiers.isNotEmpty() && allowedTiers.all {
      it.userDefinedCloudaicompanionProject == true
    })
    return noCurrentLicense && allAllowedTiersRequireSpecifiedProject
  }

  companion object {
    private const val STUDIO_BOT_USER_TIER_MAPPING_DIR_NAME = "studio_flags"
    private const val STUDIO_BOT_USER_TIER_MAPPING_FLAG_NAME = "studiobot_gias_user_tier"
    private const val STUDIO_BOT_DEFAULT_TIER_ID = "default-tier"
  }
}
