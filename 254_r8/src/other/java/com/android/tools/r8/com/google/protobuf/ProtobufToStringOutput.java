/*
 * Tracks, per thread, which output format the running code is under. callWithDebugFormat and
 * callWithTextFormat set a mode, run the task and then restore the earlier mode, while the two
 * query methods read the current mode. Each thread starts at DEFAULT_FORMAT and never sees another
 * thread's mode.
 */
package com.android.tools.r8.com.google.protobuf;

public final class ProtobufToStringOutput {
  private static final ThreadLocal<OutputMode> outputMode =
      ThreadLocal.withInitial(() -> OutputMode.DEFAULT_FORMAT);

  public enum OutputMode {
    DEBUG_FORMAT,
    TEXT_FORMAT,
    DEFAULT_FORMAT;
  }

  private ProtobufToStringOutput() {}

  private static OutputMode setOutputMode(OutputMode mode) {
    OutputMode result = outputMode.get();
    outputMode.set(mode);
    return result;
  }

  /**
   * Restores the earlier mode whether impl returns or throws, so nested calls unwind: a
   * text-format call made inside a debug-format call leaves debug set once it finishes.
   */
  private static void callWithSpecificFormat(Runnable impl, OutputMode mode) {
    OutputMode oldFormat = setOutputMode(mode);
    try {
      impl.run();
    } catch (Throwable e) {
      setOutputMode(oldFormat);
      throw e;
    }
    setOutputMode(oldFormat);
  }

  public static void callWithDebugFormat(Runnable impl) {
    callWithSpecificFormat(impl, OutputMode.DEBUG_FORMAT);
  }

  public static void callWithTextFormat(Runnable impl) {
    callWithSpecificFormat(impl, OutputMode.TEXT_FORMAT);
  }

  public static boolean shouldOutputDebugFormat() {
    return outputMode.get() == OutputMode.DEBUG_FORMAT;
  }

  public static boolean isDefaultFormat() {
    return outputMode.get() == OutputMode.DEFAULT_FORMAT;
  }
}
