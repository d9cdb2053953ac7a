package com.android.altlang.dap.rust

import com.android.altlang.dap.core.language.DapLanguageProfile

/**
 * Rust language profile: recognises Rust sources by file extension.
 */
class RustLanguageProfile : DapLanguageProfile {
    override val id: String = "rust"
    val displayName: String = "Rust"
    /**
     * Lower-case with no leading dot.
     */
    val fileExtensions: Set<String> = setOf("rs")
}
