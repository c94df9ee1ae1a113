package com.priraro.core;

import com.priraro.common.api.Reference;

/**
 * Handle on the running platform. The first start boots it, later starts share it until the same
 * number of stops.
 */
public class ManagedServices {

    private static ManagedServices running;

    private final NanoServices services;
    private int users;

    private ManagedServices(NanoServices services) {
        this.services = services;
    }

    /**
     * Starts the platform, or joins the running one without running the runnables again.
     *
     * @param beforeStart prepares the Environment (finder, system providers, values); may be null
     * @param afterStart  registers host services once the kernel is up; may be null
     */
    public static synchronized ManagedServices start(Runnable beforeStart, Runnable afterStart) {
        if (null != running) {
            running.users++;
            return running;
        }
        NanoServices services = new NanoServices();
        NanoServices.setGlobalInstance(services);
        try {
            if (null != beforeStart) {
                beforeStart.run();
            }
            if (null != afterStart) {
                afterStart.run();
            }
            services.started();
        } catch (RuntimeException | Error e) {
            NanoServices.setGlobalInstance(null);
            services.shutdown();
            throw e;
        }
        running = new ManagedServices(services);
        running.users = 1;
        return running;
    }

    /** The running platform, or null. */
    public static synchronized ManagedServices resume() {
        return running;
    }

    /**
     * Leaves the platform; the last user stops it (PreDestroy, registrations released) and then
     * runs onStopped.
     */
    public void stop(Runnable onStopped) {
        synchronized (ManagedServices.class) {
            if (running != this || --users > 0) {
                return;
            }
            running = null;
            NanoServices.setGlobalInstance(null);
        }
        services.shutdown();
        if (null != onStopped) {
            onStopped.run();
        }
    }

    /** Same as {@link NanoServices#register(Object)}. */
    public Reference<?> register(Object service) {
        return services.register(service);
    }
}
