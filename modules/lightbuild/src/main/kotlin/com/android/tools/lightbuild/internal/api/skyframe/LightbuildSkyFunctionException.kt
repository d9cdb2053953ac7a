package com.android.tools.lightbuild.internal.api.skyframe

import com.google.devtools.build.skyframe.SkyFunctionException

/** Carries a [LightbuildEvaluationException] out of a SkyFunction. */
class LightbuildSkyFunctionException(val exception: LightbuildEvaluationException) :
  SkyFunctionException(exception, Transience.PERSISTENT)
