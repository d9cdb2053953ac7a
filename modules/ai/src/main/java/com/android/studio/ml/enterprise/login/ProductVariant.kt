package com.android.studio.ml.enterprise.login

/** The product variant chosen on the enterprise sign-in's variant page: for individuals (free) or for businesses. */
enum class ProductVariant {
  Free,
  Business,
}
