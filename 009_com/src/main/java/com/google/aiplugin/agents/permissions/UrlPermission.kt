/*
 * Decides whether an agent may read a URL and, when no saved choice applies, builds the approval
 * prompt. `match` looks up the request URL in the stored `UrlPermissionState` and passes on `ASK`,
 * which leaves the caller to prompt the user. Several prompt options write included or excluded
 * URL patterns through `context.permissions.updateState`, and later `match` calls read those
 * patterns. The prompt's link handler opens existing local non-HTML files in the IDE editor and
 * sends everything else to the browser.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.permissions.SharedPermissions.READ_URL_PERMISSION
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.StandardFileSystems
import java.io.File
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL

open class UrlPermission(
  id: String,
  displayName: String,
  hint: String = "",
  icon: ToolIcon = BasicToolIcon.WEB,
) :
  Permission(id, displayName, hint, icon) {
  override val defaultState = UrlPermissionState()

  override fun match(
    context: ToolContext,
    request: PermissionRequest,
    state: PermissionState,
  ): PermissionDecision? {
    // Returning null means this permission makes no decision, either because the request is of
    // another kind or because the state has another type.
    if (request !is UrlPermissionRequest || state !is UrlPermissionState) return null
    // `ASK` becomes null so the caller goes on to show the approval prompt instead of treating
    // `ASK` as an answer.
    return state
      .getDecision(request.url)
      .takeIf { it != PermissionDecision.ASK }
  }

  class UrlPermissionRequest(val url: String) : PermissionRequest() {
    override fun displayName() = "The agent wants permission to read URL $url"

    override fun associatedPermissions(context: ToolContext): List<Permission> {
      return listOf(READ_URL_PERMISSION)
    }

    override fun getApprovalOptions(context: ToolContext): ApprovalOptions {
      val permission = READ_URL_PERMISSION
      // A malformed URL leaves `domain` null, so the prompt leaves out the "Always allow" option
      // for a domain.
      val parsedUrl: URL? =
        try {
          URL(url)
        } catch (ex: MalformedURLException) {
          null
        }
      val domain: String? = parsedUrl?.host

      return ApprovalOptions(
        context.project,
        this,
        permission,
        permissions = context.permissions,
        BasicToolIcon.WEB,
        message =
          buildString {
            append("The agent needs your permission to read [$url]($url).")
            appendRationale(context)
            appendLine()
            append("Allow agents and tools to read URLs?")
          },
        openConfiguration = open@{ urlString ->
          // Local non-HTML files are opened in the editor; anything else goes to the browser.
          if (urlString.startsWith("file:") && !urlString.endsWith(".html")) {
            val url = URL(urlString)
            val file =
              try {
                // If the URL cannot be turned into a URI, for example because it contains
                // unescaped characters, the raw URL path is used instead. An
                // `IllegalArgumentException` from `File` is rethrown as a `MalformedURLException`
                // that keeps the original as its cause.
                File(url.toURI())
              } catch (ex: IllegalArgumentException) {
                throw MalformedURLException(ex.localizedMessage).also { it.initCause(ex) }
              } catch (ex: URISyntaxException) {
                File(url.path)
              }

            // When a local file is missing, the handler returns without opening anything, and it
            // does not fall back to the browser.
            if (!file.exists()) {
              return@open
            }

            // The local file system is tried first, and the jar file system, which refreshes
            // before looking up the path, is tried second.
            val vfile =
              StandardFileSystems.local().findFileByPath(file.path)
                ?: JarFileSystem.getInstance().refreshAndFindFileByPath(file.path)
            if (vfile != null) {
              OpenFileDescriptor(context.project, vfile).navigate(true)
              return@open
            }
          }
          // This line is reached for non-file URLs, for `.html` files, and for existing files that
          // neither file system resolves.
          BrowserUtil.browse(urlString)
        },
        buildList {
          add(ApprovalOption("Only this time") { PermissionDecision.APPROVED })
          add(ApprovalOption("Don't allow") { PermissionDecision.DENIED })
          if (domain != null) {
            add(
              ApprovalOption("Always allow $domain") {
                context.permissions.updateState(permission) { settings ->
                  val domainUrl = "${parsedUrl!!.protocol}://$domain"
                  UrlPermissionState.addIncludedUrls(settings, listOf(domainUrl))
                }
                PermissionDecision.APPROVED
              }
            )
          }
          add(
            ApprovalOption("Allow all URLs") {
              context.permissions.updateState(permission) { settings ->
                UrlPermissionState.addIncludedUrls(settings, listOf("*"))
              }
              PermissionDecision.APPROVED
            }
          )
          add(
            ApprovalOption("Never allow") {
              context.permissions.updateState(permission) { settings ->
                UrlPermissionState.addExcludedUrls(settings, listOf("*"))
              }
              PermissionDecision.DENIED
            }
          )
        },
      )
    }

    /**
     * This method returns null unless the stored settings are a `UrlPermissionState` and one of
     * its included patterns matches this URL according to `urlMatches`. In that case, the first
     * such pattern is named in the message.
     */
    override fun createRequestRationale(context: ToolContext): String? {
      val currentSettings =
        context.permissions.settings.get(READ_URL_PERMISSION) as? UrlPermissionState ?: return null
      return currentSettings.included.firstOrNull { included ->
        UrlPermissionState.urlMatches(url, included)
      }?.let { approved -> "You've already approved $approved, but this URL is not covered by that approval." }
    }
  }

  fun request(url: String) = UrlPermissionRequest(url)
}
