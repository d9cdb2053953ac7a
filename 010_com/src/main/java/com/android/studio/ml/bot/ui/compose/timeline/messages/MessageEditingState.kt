package com.android.studio.ml.bot.ui.compose.timeline.messages

/**
 * Represents the editing state of a message.
 *
 * @property isEditing Whether the message is currently being edited.
 * @property onDone Callback to invoke when editing is done, with the edited text.
 * @property onCancel Callback to invoke when editing is cancelled.
 */
internal data class MessageEditingState(
    val isEditing: Boolean,
    val onDone: (String) -> Unit,
    val onCancel: () -> Unit,
)
