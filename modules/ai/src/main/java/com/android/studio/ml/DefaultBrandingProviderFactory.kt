package com.android.studio.ml

import com.android.tools.idea.studiobot.ModelConfig

/**
 * The branding factory: first party is the first registered `com.android.sml.productBrandingProvider` extension
 * (else [DefaultProductBrandingProvider]), third party is [DefaultProductBrandingProvider].
 */
object DefaultBrandingProviderFactory : ProductBrandingProviderFactory {
  override fun forFirstParty(): ProductBrandingProvider =
    ProductBrandingProvider.EP_NAME.extensionList.firstOrNull() ?: DefaultProductBrandingProvider

  override fun forThirdParty(): ProductBrandingProvider = DefaultProductBrandingProvider

  /** The branding of the model of [config]; no model counts as first party. */
  fun forModel(config: ModelConfig?): ProductBrandingProvider =
    if (config?.isThirdParty == true) forThirdParty() else forFirstParty()
}
