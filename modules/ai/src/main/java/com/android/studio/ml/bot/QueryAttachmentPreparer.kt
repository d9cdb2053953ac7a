package com.android.studio.ml.bot

import com.intellij.openapi.Disposable

/** Gets a query's attachments ready to send; disposed with the chat's controller. */
interface QueryAttachmentPreparer : Disposable
