// Stand-in for the IDE's LLM API Status: a model request's outcome codes (as gRPC names them), and their HTTP codes.
package com.android.tools.idea.studiobot

enum class Status(val code: Int) {
  OK(0),
  CANCELLED(1),
  UNKNOWN(2),
  INVALID_ARGUMENT(3),
  DEADLINE_EXCEEDED(4),
  NOT_FOUND(5),
  ALREADY_EXISTS(6),
  PERMISSION_DENIED(7),
  RESOURCE_EXHAUSTED(8),
  FAILED_PRECONDITION(9),
  ABORTED(10),
  OUT_OF_RANGE(11),
  UNIMPLEMENTED(12),
  INTERNAL(13),
  UNAVAILABLE(14),
  DATA_LOSS(15),
  UNAUTHENTICATED(16),

  /** The model's answer held a function call that could not be read. */
  MALFORMED_FUNCTION_CALL(100),

  /** The client's own hourly request limit was reached; the request was not sent. */
  CLIENT_SIDE_RATE_LIMIT(101),
}

/** The HTTP status code that stands for this status (as gRPC-over-HTTP gateways map them). */
fun Status.toHttpStatusCode(): Int = when (this) {
  Status.OK -> 200
  Status.CANCELLED -> 499
  Status.INVALID_ARGUMENT, Status.FAILED_PRECONDITION, Status.OUT_OF_RANGE, Status.MALFORMED_FUNCTION_CALL -> 400
  Status.DEADLINE_EXCEEDED -> 504
  Status.NOT_FOUND -> 404
  Status.ALREADY_EXISTS, Status.ABORTED -> 409
  Status.PERMISSION_DENIED -> 403
  Status.UNAUTHENTICATED -> 401
  Status.RESOURCE_EXHAUSTED, Status.CLIENT_SIDE_RATE_LIMIT -> 429
  Status.UNIMPLEMENTED -> 501
  Status.UNAVAILABLE -> 503
  Status.UNKNOWN, Status.INTERNAL, Status.DATA_LOSS -> 500
}
