// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.lsWidget.LspClientWidgetItem: the newer name of
// a server's entry in the language-services widget ([LspServerWidgetItem]).
package com.intellij.platform.lsp.api.lsWidget

typealias LspClientWidgetItem = LspServerWidgetItem
