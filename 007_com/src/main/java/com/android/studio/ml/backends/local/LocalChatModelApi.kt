package com.android.studio.ml.backends.local

/** A local model server: its models and chat with them. */
interface LocalChatModelApi : ChatApi, ModelsApi {
  /** The server's name, as shown to the user. */
  fun name(): String
}
