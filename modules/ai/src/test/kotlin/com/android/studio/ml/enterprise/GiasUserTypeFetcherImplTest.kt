/*
 * Checks how GiasUserTypeFetcherImpl classifies an account from the loadCodeAssist answer. A
 * dynamic proxy implements AiPluginApi by throwing for any method, and each fetch overrides
 * loadCodeAssist alone to return a given response and keep the request, which must carry metadata.
 */
package com.android.studio.ml.enterprise

import com.android.studio.ml.Authenticator
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.api.services.cloudcode_pa.v1internal.model.UserTier
import com.google.tools.intellij.aiplugin.AiPluginApi
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertIs
import kotlin.test.assertNotNull

class GiasUserTypeFetcherImplTest {
  private val user = Authenticator.AuthState.Authorized(Authenticator.UserInfo(email = "dev@example.com"))

  // The fetcher calls loadCodeAssist only; any other call fails the test.
  private val unused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AiPluginApi::class.java)) { _, method, _ ->
    throw UnsupportedOperationException(method.name)
  } as AiPluginApi

  /**
   * Delegation sends every other AiPluginApi call to the throwing proxy, so the fetcher passes
   * only if loadCodeAssist is the sole call it makes.
   */
  private fun fetch(response: LoadCodeAssistResponse): GiasUserTypeFetcher.Result {
    var sent: LoadCodeAssistRequest? = null
    val api = object : AiPluginApi by unused {
      override suspend fun loadCodeAssist(request: LoadCodeAssistRequest) = response.also { sent = request }
    }
    // After the fetch, the request that was sent must be non-null and carry metadata.
    return runBlocking { GiasUserTypeFetcherImpl(api).fetchUserType(user) }.also { assertNotNull(sent?.metadata) }
  }

  @Test
  fun `a free-tier account is a consumer and only a tier with its own project is business`() {
    // "free-tier" gives Consumer, and "standard-tier" with its own user-defined Cloud AI companion
    // project gives Business.
    assertIs<GiasUserTypeFetcher.Result.Consumer>(fetch(LoadCodeAssistResponse().setCurrentTier(UserTier().setId("free-tier"))))
    val business = UserTier().setId("standard-tier").setUserDefinedCloudaicompanionProject(true)
    assertIs<GiasUserTypeFetcher.Result.Business>(fetch(LoadCodeAssistResponse().setCurrentTier(business)))
  }
}
