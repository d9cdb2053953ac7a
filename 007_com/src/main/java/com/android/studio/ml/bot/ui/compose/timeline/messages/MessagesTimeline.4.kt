package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text

// Renders the verified section of a bot response, with its header row and each
// verified chunk, inside a tinted, rounded container.
@Composable
private fun VerifiedChunks(
    message: ComposeMessage.BotResponse,
    tag: LayoutTags.Timeline.Content.History.Message,
    projectProvider: ProjectProvider,
    onShowChunkActions: (List<ChunkAction>) -> Unit,
    onDisposeChunkActions: (List<ChunkAction>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Background comes before padding, so the tint and rounded shape also cover the inner padding.
    Column(
        modifier = modifier
            .background(
                shape = RoundedCornerShape(
                    StudioBotComposeUi.Timeline.History.Message.BotResponse.VerifiedResponse.cornerRadius
                ),
                color = StudioBotComposeUi.Timeline.History.Message.BotResponse.VerifiedResponse.background
            )
            .padding(StudioBotComposeUi.Timeline.History.Message.BotResponse.VerifiedResponse.innerPadding)
    ) {

        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                key = SmlIconsCompose.success,
                contentDescription = null,
                modifier = Modifier.padding(end = 4.dp),
            )
            // This adds to the icon's own 4.dp end padding, leaving 8.dp between icon and title.
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                SmlBundle.message("sml.studiobot.verifiedResponse.title"),
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // With no verified chunks, only the header row and spacer are shown.
        message.verifiedResponseChunks.forEachIndexed { idx, chunk ->
            val t = tag.chunkWithIndex(idx + message.chunks.size)
            ChunkRenderer(
                message,
                chunk,
                t,
                projectProvider,
                onShowChunkActions,
                onDisposeChunkActions
            )
        }
    }
}
