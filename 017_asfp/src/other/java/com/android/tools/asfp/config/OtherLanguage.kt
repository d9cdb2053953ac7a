package com.android.tools.asfp.config

import com.fasterxml.jackson.annotation.JsonProperty

/** Additional languages, each with its display text. */
enum class OtherLanguage(val displayText: String) {
  /**
   * JSON uses the lowercase names "cpp" and "rust", not the constant names.
   */
  @JsonProperty("cpp") CPP("C++"),
  @JsonProperty("rust") RUST("Rust"),
}
