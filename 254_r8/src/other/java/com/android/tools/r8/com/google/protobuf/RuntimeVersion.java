package com.android.tools.r8.com.google.protobuf;

import java.util.Locale;
import java.util.logging.Logger;

import org.gradle.internal.classpath.Instrumented;

/**
 * This class is used to determine protobuf runtime and the generated artifact compatibility based
 * on the version information of the two artifacts and domain.
 *
 * <p>The major version of the gencode must match the runtime, except that a gencode exactly one
 * major version older is accepted with a warning. Gencode and runtime of different domains are
 * rejected.
 */
public final class RuntimeVersion {
  public enum RuntimeDomain {
    GOOGLE_INTERNAL,
    PUBLIC
  }

  public static final class ProtobufRuntimeVersionException extends RuntimeException {
    public ProtobufRuntimeVersionException(String errorMessage) {
      super(errorMessage);
    }
  }

  /********* Tag information: begin **********/
  public static final RuntimeDomain OSS_DOMAIN = RuntimeDomain.PUBLIC;

  public static final int OSS_MAJOR = 4;
  public static final int OSS_MINOR = 33;
  public static final int OSS_PATCH = 5;
  public static final String OSS_SUFFIX = "";
  /********* Tag information: end **********/

  /** The domain of the current artifact. */
  public static final RuntimeDomain DOMAIN = OSS_DOMAIN;
  /** The major version of the current artifact. */
  public static final int MAJOR = OSS_MAJOR;
  /** The minor version of the current artifact. */
  public static final int MINOR = OSS_MINOR;
  /** The patch version of the current artifact. */
  public static final int PATCH = OSS_PATCH;
  /** The suffix of the current artifact. Empty string indicates a non-prerelease. */
  public static final String SUFFIX = OSS_SUFFIX;

  private static final int MAX_WARNING_COUNT = 20;
  static int majorWarningLoggedCount = 0;
  static int minorWarningLoggedCount = 0;
  static boolean preleaseRuntimeWarningLogged = false;
  /**
   * Built once from the constants and reused in every message.
   */
  private static final String VERSION_STRING = versionString(MAJOR, MINOR, PATCH, SUFFIX);
  private static final Logger logger = Logger.getLogger(RuntimeVersion.class.getName());

  /**
   * Validates protobuf artifacts for incompatibility based on the domain, major, minor versions.
   */
  public static void validateProtobufGencodeVersion(
      RuntimeDomain domain, int major, int minor, int patch, String suffix, String location) {
    validateProtobufGencodeVersionImpl(domain, major, minor, patch, suffix, location);
  }

  private static void validateProtobufGencodeVersionImpl(
      RuntimeDomain domain, int major, int minor, int patch, String suffix, String location) {
    // The environment switch is checked before anything else, so it also skips the negative-number
    // check. Only the exact string "true" disables the checks.
    if (checkDisabled()) return;

    // Negative parts are rejected before the domain comparison, so the error names the bad version
    // first.
    if (major < 0 || minor < 0 || patch < 0) {
      throw new ProtobufRuntimeVersionException(
          "Invalid gencode version: " + versionString(major, minor, patch, suffix));
    }

    // Forbid cross-domain libraries to be loaded.
    if (domain != DOMAIN) {
      throw new ProtobufRuntimeVersionException(
          String.format(
              Locale.US,
              "Detected mismatched Protobuf Gencode/Runtime domains when loading %s: gencode %s,"
                  + " runtime %s. Cross-domain usage of Protobuf is not supported.",
              location,
              domain,
              DOMAIN));
    }

    // Exact match allowed.
    if (major == MAJOR && minor == MINOR && patch == PATCH && suffix.equals(SUFFIX)) {
      return;
    }

    // Try to produce a gencode version string, but don't generate it if we don't end up needing it.
    String generatedCodeVersion = null;

    // If major doesn't match we reject, except for a gencode exactly one major version older.
    if (major != MAJOR) {
      // After MAX_WARNING_COUNT warnings, gencode one major version older is no longer let
      // through: it is rejected like any other major mismatch.
      if (major == MAJOR - 1 && majorWarningLoggedCount < MAX_WARNING_COUNT) {
        // Exactly one major version older only logs a warning.
        generatedCodeVersion = versionString(major, minor, patch, suffix);
        logger.warning(
            String.format(
                Locale.US,
                " Protobuf gencode version %s is exactly one major version older than the runtime"
                    + " version %s at %s. Please update the gencode to avoid compatibility"
                    + " violations in the next runtime release.",
                generatedCodeVersion,
                VERSION_STRING,
                location));
        majorWarningLoggedCount++;
      } else {
        throw new ProtobufRuntimeVersionException(
            String.format(
                Locale.US,
                "Detected mismatched Protobuf Gencode/Runtime major versions when loading %s:"
                    + " gencode %s, runtime %s. Same major version is required.",
                location,
                versionString(major, minor, patch, suffix),
                VERSION_STRING));
      }
    }

    // If the runtime minor version is less than the minor version we reject to ensure no new code
    // is called.
    if (minor > MINOR || (minor == MINOR && patch > PATCH)) {
      if (generatedCodeVersion == null) {
        generatedCodeVersion = versionString(major, minor, patch, suffix);
      }
      throw new ProtobufRuntimeVersionException(
          String.format(
              Locale.US,
              "Detected incompatible Protobuf Gencode/Runtime versions when loading %s: gencode %s,"
                  + " runtime %s. Runtime version cannot be older than the linked gencode version.",
              location,
              generatedCodeVersion,
              VERSION_STRING));
    }

    // Release runtime and Release gencode are compatible.
    if (suffix.isEmpty()) {
      return;
    }

    // Suffixes can only match exactly.
    if (!suffix.equals(SUFFIX)) {
      if (generatedCodeVersion == null) {
        generatedCodeVersion = versionString(major, minor, patch, suffix);
      }
      throw new ProtobufRuntimeVersionException(
          String.format(
              Locale.US,
              "Detected mismatched Protobuf Gencode/Runtime version suffixes when loading %s:"
                  + " gencode %s, runtime %s. Prerelease gencode must be used with the same"
                  + " runtime.",
              location,
              generatedCodeVersion,
              VERSION_STRING));
    }

    // A prerelease gencode with the same version as the runtime is rejected.
    if (major == MAJOR && minor == MINOR && patch == PATCH) {
      if (generatedCodeVersion == null) {
        generatedCodeVersion = versionString(major, minor, patch, suffix);
      }
      throw new ProtobufRuntimeVersionException(
          String.format(
              Locale.US,
              "Detected mismatched Protobuf Gencode/Runtime version suffixes when loading %s:"
                  + " gencode %s, runtime %s. Prelease runtimes must only be used with exact match"
                  + " gencode (including suffix) or non-prerelease gencode versions of a lower"
                  + " version.",
              location,
              generatedCodeVersion,
              VERSION_STRING));
    }
  }

  /**
   * (4, 33, 5, "") gives "4.33.5". The suffix is appended with no separator, so "-rc1" gives
   * "4.33.5-rc1". Locale.US keeps the digits ASCII.
   */
  private static String versionString(int major, int minor, int patch, String suffix) {
    return String.format(Locale.US, "%d.%d.%d%s", major, minor, patch, suffix);
  }

  private static boolean checkDisabled() {
    String disabled =
        Instrumented.getenv(
            "TEMPORARILY_DISABLE_PROTOBUF_VERSION_CHECK",
            "com.android.tools.r8.com.google.protobuf.RuntimeVersion");
    // An unset variable yields null, which leaves the checks enabled. The comparison is
    // case-sensitive.
    return disabled != null && disabled.equals("true");
  }

  private RuntimeVersion() {}
}
