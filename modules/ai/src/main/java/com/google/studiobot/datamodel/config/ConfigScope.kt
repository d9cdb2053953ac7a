package com.google.studiobot.datamodel.config

/** Where a piece of the assistant's configuration comes from. */
enum class ConfigScope {
  /** Shipped with the IDE or one of its plug-ins. */
  IDE,
}
