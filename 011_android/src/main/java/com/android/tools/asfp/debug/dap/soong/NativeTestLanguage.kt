package com.android.tools.asfp.debug.dap.soong

/**
 * Language profile for a native test.
 *
 * @property profileId The profile id of the language.
 */
enum class NativeTestLanguage(val profileId: String) {
  /**
   * profileId differs from the enum name, e.g. CPP uses "cpp".
   */
  CPP("cpp"),
  RUST("rust")
}
