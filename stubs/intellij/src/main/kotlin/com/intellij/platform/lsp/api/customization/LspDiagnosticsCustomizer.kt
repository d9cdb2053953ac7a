// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.customization.LspDiagnosticsCustomizer: the newer name
// of [LspDiagnosticsSupport].
package com.intellij.platform.lsp.api.customization

typealias LspDiagnosticsCustomizer = LspDiagnosticsSupport
