/*
 * Immutable value pairing an APK file path with its package name, rejecting nulls when built and
 * comparing by both fields.
 */
package com.android.tools.build.bundletool.device;

import java.nio.file.Path;

final class AutoValue_MultiPackagesInstaller_InstallableApk extends MultiPackagesInstaller.InstallableApk {
    private final Path path;
    private final String packageName;

    /**
     * Both arguments must be non-null; path is checked first, so passing both as null reports
     * "Null path".
     */
    AutoValue_MultiPackagesInstaller_InstallableApk(Path path, String packageName) {
        if (path == null) {
            throw new NullPointerException("Null path");
        } else {
            this.path = path;
            if (packageName == null) {
                throw new NullPointerException("Null packageName");
            } else {
                this.packageName = packageName;
            }
        }
    }

    public Path getPath() {
        return this.path;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String toString() {
        return "InstallableApk{path=" + this.path + ", packageName=" + this.packageName + "}";
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof MultiPackagesInstaller.InstallableApk) {
            MultiPackagesInstaller.InstallableApk that = (MultiPackagesInstaller.InstallableApk)o;
            // Accepts any InstallableApk and reads the other side through its getters, so equality
            // holds across implementations with the same path and package name.
            return this.path.equals(that.getPath()) && this.packageName.equals(that.getPackageName());
        } else {
            return false;
        }
    }

    /**
     * Multiplies by 1000003 before XOR-ing in each field's hash, so the result depends on field
     * order and agrees with equals.
     */
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.path.hashCode();
        h *= 1000003;
        h ^= this.packageName.hashCode();
        return h;
    }
}
