// Stand-in for the AIDA service's ResponseMetadata proto message (Google's internal model service, not to be had):
// the ids of an answer. Nothing here fills it; only callers that read an AIDA answer name it.
package com.google.labs.aida.proto

class ResponseMetadata(
  val rpcGlobalId: Long = 0,
  val serverExperimentIdsList: List<Int> = emptyList(),
)
