/*
 * Maps chat feedback issue types onto the Aida conversation-event proto enum by matching names one
 * to one, and declares two string keys used to override the chat model id and the Aida API client.
 */
@file:JvmName("AidaProtoUtilsKt")

package com.android.studio.ml.aida

import com.android.studio.ml.ChatBotEvent
import com.google.labs.aida.proto.DoConversationClientEvent

/**
 * The when has no else branch and is used as an expression, so every IssueType must appear here; a
 * new one stops compilation until it is mapped.
 */
internal fun ChatBotEvent.IssueType.toAidaProto(): DoConversationClientEvent.UserFeedback.UserInput.IssueType =
  when (this) {
    ChatBotEvent.IssueType.TOXIC -> DoConversationClientEvent.UserFeedback.UserInput.IssueType.TOXIC
    ChatBotEvent.IssueType.IRRELEVANT -> DoConversationClientEvent.UserFeedback.UserInput.IssueType.IRRELEVANT
    ChatBotEvent.IssueType.TOO_VERBOSE -> DoConversationClientEvent.UserFeedback.UserInput.IssueType.TOO_VERBOSE
    ChatBotEvent.IssueType.WRONG_ANSWER -> DoConversationClientEvent.UserFeedback.UserInput.IssueType.WRONG_ANSWER
  }

/** Override key for the chat model id value. */
const val AIDA_CHAT_MODEL_ID = "aida.chat.modelid"

/** Override key for the Aida API client. */
const val AIDA_API_SET_CLIENT = "aida.api.set.client"
