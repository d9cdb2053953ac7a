// Stand-in for the sign-in service's settings page (com.google.gct.login2.settings): a sign-in service is not rebuilt.
// The page names the signed-in user and gives each available feature (LoginFeature) not logged in yet an Authorize
// button, which grants the feature's scopes through GoogleLoginService (signing the local user in first).
package com.google.gct.login2.settings

import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginFeature
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class GoogleLoginApplicationSettingsConfigurableProvider : ConfigurableProvider() {
  override fun createConfigurable(): Configurable = object : Configurable {
    override fun getDisplayName() = "Google Accounts"

    override fun createComponent(): JComponent = JPanel().apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      fun refresh() {
        removeAll()
        val service = GoogleLoginService.getInstance()
        add(JLabel(service.activeUserFlow.value?.let { "Signed in as ${it.email}" } ?: "Not signed in"))
        for (feature in LoginFeature.EP_NAME.extensionList.filter { it.isAvailable }) {
          add(if (feature.isLoggedIn()) JLabel("${feature.key}: authorized")
              else JButton("Authorize ${feature.key}").apply { addActionListener { service.logIn(feature.oAuthScopes); refresh() } })
        }
        revalidate()
        repaint()
      }
      refresh()
    }
  }
}
