/*
 * Downloads an avatar image with 5-second connect and read timeouts, decodes it through ImageIO
 * into a Compose bitmap, and returns null on any failure.
 */
package com.google.aiplugin.mcp.config

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.google.aiplugin.mcp.McpHost
import com.intellij.util.io.HttpRequests
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

internal suspend fun loadAvatar(url: String): ImageBitmap? {
    return try {
        HttpRequests.request(url)
            .connectTimeout(5000)
            .readTimeout(5000)
            .connect { request ->
                val bytes = request.readBytes(null)
                // ImageIO.read yields null for unrecognised image formats, so nothing is cached
                // and null is returned.
                val image = ImageIO.read(ByteArrayInputStream(bytes))
                // Successfully decoded avatars are cached by URL
                image?.toComposeImageBitmap()?.also {
                    avatarCache[url] = it
                }
            }
    } catch (e: Exception) {
        McpHost.LOG.warn("Failed to load avatar: $url", e)
        null
    }
}
