package com.android.studio.ml

/** Chooses the chat's branding: first party for the product's own models, third party for the others. */
interface ProductBrandingProviderFactory {
  /** The branding of the product's own models. */
  fun forFirstParty(): ProductBrandingProvider

  /** The branding of models that other providers serve. */
  fun forThirdParty(): ProductBrandingProvider

  companion object {
    fun getInstance(): DefaultBrandingProviderFactory = DefaultBrandingProviderFactory
  }
}
