package com.android.studio.ml.enterprise

import com.android.studio.ml.Authenticator

/** Finds which kind of account (free or paid consumer, business, Dasher) a signed-in user has. */
interface GiasUserTypeFetcher {
  suspend fun fetchUserType(authState: Authenticator.AuthState.Authorized): Result

  sealed class Result {
    /** A consumer account, free or paid; the names come from the tier server flag. */
    class Consumer(val displayName: String? = null, val upgradeMessage: String? = null) : Result()

    /** A business account with its own Cloud project. */
    class Business(val displayName: String? = null, val upgradeMessage: String? = null) : Result()

    /** A Dasher account that chooses how to sign in. */
    class DasherUserChoice : Result()

    /** The account's kind could not be found. */
    class Unknown : Result()
  }
}
