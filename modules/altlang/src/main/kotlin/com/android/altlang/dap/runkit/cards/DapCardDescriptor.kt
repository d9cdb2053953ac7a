package com.android.altlang.dap.runkit.cards

import com.android.altlang.dap.core.session.DapRequestKind

/** One option of a launch template that a check box turns on or off, for the request [kinds] it applies to. */
sealed class DapCardDescriptor(
  val id: String,
  val title: String,
  val description: String,
  val category: DapCardCategory,
  val kinds: Set<DapRequestKind>,
)

/** Sets the template's [key] to [checkedValue] when checked; removes it when not. */
class DapPropertyCard(
  id: String,
  title: String,
  description: String,
  category: DapCardCategory,
  kinds: Set<DapRequestKind> = DapRequestKind.entries.toSet(),
  val key: String,
  val checkedValue: Any,
) : DapCardDescriptor(id, title, description, category, kinds)

/** Adds [command] to the command list of the phase [phaseKey] when checked; removes it when not. */
class DapCommandCard(
  id: String,
  title: String,
  description: String,
  category: DapCardCategory,
  kinds: Set<DapRequestKind> = DapRequestKind.entries.toSet(),
  val command: String,
  val phaseKey: String,
) : DapCardDescriptor(id, title, description, category, kinds)
