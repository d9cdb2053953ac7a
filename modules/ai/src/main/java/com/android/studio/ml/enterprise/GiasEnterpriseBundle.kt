package com.android.studio.ml.enterprise

/** The texts of the business (enterprise) sign-in pages, from `messages/GiasEnterpriseBundle.properties`. */
object GiasEnterpriseBundle : com.intellij.DynamicBundle("messages.GiasEnterpriseBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
