/*
 * Reports each String and KeyRegistry.Entry pair through Reporter.report on the stored reporter.
 */
package com.android.tools.r8.utils;

import java.util.function.BiConsumer;

public final class ReportBiConsumer implements BiConsumer {
    public final Reporter f$0;

    public ReportBiConsumer(Reporter reporter) {
        this.f$0 = reporter;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        Reporter.report(this.f$0, (String) obj, (KeyRegistry.Entry) obj2);
    }
}
