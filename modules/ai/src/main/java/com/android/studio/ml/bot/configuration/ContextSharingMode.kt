package com.android.studio.ml.bot.configuration

/** Whether the assistant may send project files as context: always, per project, never, or not chosen yet. */
enum class ContextSharingMode { AlwaysShare, AskPerProject, NeverShare, Unknown }
