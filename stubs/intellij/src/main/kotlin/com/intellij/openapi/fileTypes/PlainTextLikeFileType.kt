// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.PlainTextLikeFileType: a file type shown as
// plain text.
package com.intellij.openapi.fileTypes

interface PlainTextLikeFileType : FileType
