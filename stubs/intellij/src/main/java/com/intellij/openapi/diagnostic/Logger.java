// Stand-in for the IntelliJ Platform's com.intellij.openapi.diagnostic.Logger: writes to java.util.logging under the
// category name. A Java class, as the platform's is, so that callers may subclass it and override isDebugEnabled().
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public class Logger {
  private final java.util.logging.Logger jul;

  protected Logger() { this("#" + Logger.class.getName()); }

  private Logger(String category) { jul = java.util.logging.Logger.getLogger(category); }

  public static Logger getInstance(String category) { return new Logger(category); }

  public static Logger getInstance(Class<?> cl) { return new Logger("#" + cl.getName()); }

  public boolean isDebugEnabled() { return jul.isLoggable(Level.FINE); }

  public boolean isTraceEnabled() { return jul.isLoggable(Level.FINEST); }

  public void trace(String message) { jul.log(Level.FINEST, message); }

  public void debug(String message) { debug(message, (Throwable) null); }

  public void debug(Throwable t) { debug(t == null ? null : t.getMessage(), t); }

  public void debug(String message, Throwable t) { jul.log(Level.FINE, message, t); }

  /** [message] with each `{}` replaced by the next of [details]. */
  public void debug(String message, Object... details) {
    String text = message;
    // Each detail fills the next `{}` and any detail left over once no `{}` remains is dropped;
    // the platform's Logger instead appends every detail to the end of the message.
    for (Object detail : details) text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(detail)));
    debug(text, (Throwable) null);
  }

  public void info(String message) { info(message, null); }

  public void info(String message, Throwable t) { jul.log(Level.INFO, message, t); }

  public void warn(String message) { warn(message, null); }

  public void warn(String message, Throwable t) { jul.log(Level.WARNING, message, t); }

  public void warn(Throwable t) { warn(t.getMessage(), t); }

  public void error(String message) { error(message, (Throwable) null); }

  public void error(String message, Throwable t) { jul.log(Level.SEVERE, message, t); }

  /**
   * The details are ignored here, whereas the platform's Logger adds them to what it logs.
   */
  public void error(String message, Throwable t, String... details) { error(message, t); }

  public void error(Throwable t) { error(t.getMessage(), t); }
}
