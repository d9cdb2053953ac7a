/*
 * Resolves a signed-in user's tier into a GiasUserTypeFetcher.Result. Unless the Dasher support
 * flag is Always, it calls loadCodeAssist, reads a server-flag map of tier metadata, and picks
 * Dasher choice, Business or Consumer from the response. Display name and upgrade message come
 * from that map, looked up by tier id. Any exception falls back to Consumer or Unknown, depending
 * on whether the login feature reports the account's email as logged in.
 */
package com.android.studio.ml.enterprise

import com.android.studio.ml.Authenticator
import com.android.studio.ml.StudioBotLoginFeature
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.serverflags.ServerFlagService
import com.android.tools.idea.serverflags.protos.StudioUserTiers
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.api.services.cloudcode_pa.v1internal.model.UserTier
import com.google.gct.login2.LoginFeature
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger

/**
 * When no AiPluginApi is passed in, the application-level service instance is used.
 */
class GiasUserTypeFetcherImpl(
  private val aiPluginApi: AiPluginApi = service<AiPluginApi>(),
) : GiasUserTypeFetcher {

  private val logger = Logger.getInstance(GiasUserTypeFetcherImpl::class.java)

  override suspend fun fetchUserType(authState: Authenticator.AuthState.Authorized): GiasUserTypeFetcher.Result {
    logger.debug("Refreshing variants")
    // The flag is read here and again in the first branch below. Always returns before any network
    // call is made.
    if (StudioBotFlags.getInstance().supportGiasDasherAccounts() == StudioBotFlags.Companion.DasherAccountSupportMode.Always) {
      // If we're always allowing Dasher accounts, we don't need to perform any kind of validation.
      return GiasUserTypeFetcher.Result.DasherUserChoice()
    }

    try {
      val request = LoadCodeAssistRequest().apply {
        metadata = PluginInfoUtil.buildClientMetadata()
      }
      logger.info("Request to loadCodeAssist: ${request.toPrettyString()}")
      val response = aiPluginApi.loadCodeAssist(request)
      logger.info("Response from loadCodeAssist: ${response.toPrettyString()}")
      // The map lives at "studio_flags/studiobot_gias_user_tier" and may be null. Every lookup
      // below is null-safe, so a missing map gives null display names rather than failing.
      val tierInfoMap: StudioUserTiers? = ServerFlagService.getInstance()
        .getProtoOrNull(
          "$STUDIO_BOT_USER_TIER_MAPPING_DIR_NAME/$STUDIO_BOT_USER_TIER_MAPPING_FLAG_NAME",
          StudioUserTiers.getDefaultInstance()
        )

      val currentTier = response.currentTier
      val paidTier = response.paidTier
      // The branch order matters: Auto with an unlicensed Dasher account, then Business, then
      // paid, then free. For example, with no current tier and allowed tiers that all need a
      // user-defined project, Auto yields DasherUserChoice. Under any other mode, the same
      // response falls through to the paid or free branch.
      if (StudioBotFlags.getInstance().supportGiasDasherAccounts() == StudioBotFlags.Companion.DasherAccountSupportMode.Auto && isUnlicensedDasher(
          response
        )
      ) {
        // If we're challenging unlicensed dasher accounts, check whether the current account qualifies for that before applying the
        // normal resolution logic.
        return GiasUserTypeFetcher.Result.DasherUserChoice()
      } else if (currentTier != null && currentTier.userDefinedCloudaicompanionProject == true) {
        // Google business user tier.
        val metadata = getTierMetadata(currentTier, tierInfoMap)
        return GiasUserTypeFetcher.Result.Business(
          metadata?.displayName,
          metadata?.upgradeMessage
        )
      } else if (paidTier != null) {
        // Google paid consumer user tier.
        val metadata = getTierMetadata(paidTier, tierInfoMap)
        return GiasUserTypeFetcher.Result.Consumer(
          metadata?.displayName,
          metadata?.upgradeMessage
        )
      } else {
        // Google free consumer user tier.
        val metadata = getTierMetadataOrDefault(response.currentTier, tierInfoMap)
        return GiasUserTypeFetcher.Result.Consumer(
          metadata?.displayName,
          metadata?.upgradeMessage
        )
      }
    } catch (e: Exception) {
      logger.warn("Failed to fetch product variant", e)
      // A missing extension throws from inside the catch, so that exception escapes this method.
      val loginFeature = LoginFeature.EP_NAME.findExtension(StudioBotLoginFeature::class.java)
        ?: throw RuntimeException("Couldn't find ${StudioBotLoginFeature::class}. Is your extension registered properly?")
      // Only the logged-in case yields Consumer, built without a name or message.
      val result = if (loginFeature.isLoggedIn(authState.profileInfo.email)) {
        // If the user is logged in, fall back to Free rather than Unknown.
        logger.warn("Failed to fetch user tier as the user does not have the Cloud OAuth scope; falling back to Free")
        GiasUserTypeFetcher.Result.Consumer()
      } else {
        GiasUserTypeFetcher.Result.Unknown()
      }
      return result
    }
  }

  private fun getTierMetadata(tier: UserTier, tierInfoMap: StudioUserTiers?): StudioUserTiers.TierMetadata? {
    // Returns null when the map is null or has no entry for tier.id.
    return tierInfoMap?.tiersMap?.get(tier.id)
  }

  private fun getTierMetadataOrDefault(
    tier: UserTier?,
    tierInfoMap: StudioUserTiers?,
  ): StudioUserTiers.TierMetadata? {
    // A tier whose id is missing from the map, and a null tier, both resolve to the "default-tier"
    // entry, or to null if that entry is absent too.
    return if (tier != null) getTierMetadata(tier, tierInfoMap) ?: run {
      tierInfoMap?.tiersMap?.get(STUDIO_BOT_DEFAULT_TIER_ID)
    } else tierInfoMap?.tiersMap?.get(STUDIO_BOT_DEFAULT_TIER_ID)
  }

  /**
   * Checks if this account has no current tier and every allowed tier requires a user-defined Cloud AI Companion project.
   */
  private fun isUnlicensedDasher(response: LoadCodeAssistResponse): Boolean {
    // The emptiness check is required because all() on an empty list returns true. Without it, an
    // account with no allowed tiers would count as unlicensed.
    return (response.currentTier == null) && !response.allowedTiers.isNullOrEmpty() && response.allowedTiers.all { it.userDefinedCloudaicompanionProject == true }
  }

  companion object {
    private const val STUDIO_BOT_USER_TIER_MAPPING_DIR_NAME = "studio_flags"
    private const val STUDIO_BOT_USER_TIER_MAPPING_FLAG_NAME = "studiobot_gias_user_tier"

    /**
     * Map key used by getTierMetadataOrDefault when the tier's own entry is missing.
     */
    private const val STUDIO_BOT_DEFAULT_TIER_ID = "default-tier"
  }
}
