/*
 * Registers each accepted ClassFileResourceProvider on the stored AppInfo.Builder through
 * addProvider.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.ClassFileResourceProvider;

import java.util.function.Consumer;

public final class ProviderBuilderConsumer implements Consumer {
    public final AppInfo.Builder f$0;

    public ProviderBuilderConsumer(AppInfo.Builder builder) {
        this.f$0 = builder;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        this.f$0.addProvider((ClassFileResourceProvider) obj);
    }
}
