package com.android.studio.ml

/** The chat's name for the product's branding texts. */
typealias ChatBrandingProvider = ProductBrandingProvider
