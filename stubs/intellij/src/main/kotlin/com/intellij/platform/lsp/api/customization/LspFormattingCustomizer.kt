// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.customization.LspFormattingCustomizer: the newer name
// of [LspFormattingSupport].
package com.intellij.platform.lsp.api.customization

typealias LspFormattingCustomizer = LspFormattingSupport
