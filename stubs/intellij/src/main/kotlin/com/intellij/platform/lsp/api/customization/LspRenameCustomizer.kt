// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.customization.LspRenameCustomizer: the newer name
// of [LspRenameSupport].
package com.intellij.platform.lsp.api.customization

typealias LspRenameCustomizer = LspRenameSupport
