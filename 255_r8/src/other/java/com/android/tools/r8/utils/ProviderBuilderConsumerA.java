package com.android.tools.r8.utils;

import com.android.tools.r8.ClassFileResourceProvider;

import java.util.function.Consumer;

/**
 * Registers each accepted ClassFileResourceProvider on the stored AppInfo.Builder through
 * addProviderA.
 */
public final class ProviderBuilderConsumerA implements Consumer {
    public final AppInfo.Builder f$0;

    public ProviderBuilderConsumerA(AppInfo.Builder builder) {
        this.f$0 = builder;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        this.f$0.addProviderA((ClassFileResourceProvider) obj);
    }
}
