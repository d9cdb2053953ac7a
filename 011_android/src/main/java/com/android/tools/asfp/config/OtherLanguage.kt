package com.android.tools.asfp.config

import com.fasterxml.jackson.annotation.JsonProperty
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The other languages that can be chosen
 * @param displayText The displayable text to show for the option
 */
@Serializable
enum class OtherLanguage(val displayText: String) {
	/**
	 * C++
	 */
	@SerialName("cpp")
	@JsonProperty("cpp")
	CPP(displayText = "C++"),

	/**
	 * Rust
	 */
	@SerialName("rust")
	@JsonProperty("rust")
	RUST(displayText = "Rust"),

}
