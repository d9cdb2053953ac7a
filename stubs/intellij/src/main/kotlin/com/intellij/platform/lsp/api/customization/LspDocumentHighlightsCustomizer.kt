// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.customization.LspDocumentHighlightsCustomizer: the newer name
// of [LspDocumentHighlightsSupport].
package com.intellij.platform.lsp.api.customization

typealias LspDocumentHighlightsCustomizer = LspDocumentHighlightsSupport
