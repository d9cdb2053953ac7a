// Stand-in for the IntelliJ Platform's com.intellij.codeWithMe.ClientId: the one local client.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    @JvmStatic
    val currentOrNull: ClientId? get() = ClientId("Host")
  }
}
