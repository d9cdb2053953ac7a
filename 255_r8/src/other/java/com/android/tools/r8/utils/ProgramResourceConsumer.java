/*
 * Sends each accepted ProgramResource, with the stored collector, to
 * ResourceDispatcher.addProgramResource.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.ProgramResource;

import java.util.function.Consumer;

public final class ProgramResourceConsumer implements Consumer {
    public final ResourceCollector f$0;

    public ProgramResourceConsumer(ResourceCollector resourceCollector) {
        this.f$0 = resourceCollector;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Objects of any other type fail this cast with ClassCastException.
        ResourceDispatcher.addProgramResource(this.f$0, (ProgramResource) obj);
    }
}
