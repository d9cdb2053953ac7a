package com.android.studio.ml.bot.agents.tools.prd.approval

/** Where the user's approval of a product requirements document stands. */
enum class PrdApprovalState {
  WAITING,
  APPROVED,
  REJECTED,
}
