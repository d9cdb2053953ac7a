// Stand-in for the IDE's com.android.tools.idea.mendel.MendelFlagsProvider: a source of the server-side experiments the
// IDE takes part in.
package com.android.tools.idea.mendel

interface MendelFlagsProvider {
  /** The ids of the experiments that are active now. */
  val activeExperimentIds: Collection<Int>
}
