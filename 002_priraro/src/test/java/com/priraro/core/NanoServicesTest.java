package com.priraro.core;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Reference;
import com.priraro.config.api.ConfigBean;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.common.ConfigPersister;
import com.priraro.config.common.Environment;
import com.priraro.config.common.ProviderConfigurationImpl;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PostStarted;
import com.priraro.core.api.PreDestroy;
import com.priraro.core.api.Services;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.inject.AvailabilityFilter;
import com.priraro.inject.Contract;
import com.priraro.inject.DefaultValue;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.Optional;
import com.priraro.inject.ServiceRank;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Rules of the kernel, on test-only services listed in src/test/resources/META-INF/services.
 */
public class NanoServicesTest {

    @Contract
    public interface Greeter {
        String greet();
    }

    @ServiceRank(1)
    @NamedAlias("low")
    public static class LowGreeter implements Greeter, PreDestroy {
        static int destroyed;

        public String greet() {
            return "low";
        }

        public void preDestroy() {
            destroyed++;
        }
    }

    @Singleton
    @ServiceRank(5)
    @NamedAlias("high")
    public static class HighGreeter implements Greeter, PreDestroy {
        static int destroyed;

        public String greet() {
            return "high";
        }

        public void preDestroy() {
            destroyed++;
        }
    }

    /** As Android's filter on a server's class path: the class it reads is not there. */
    public static class LackingClassFilter implements AvailabilityFilter {
        public boolean isAllowed(Class<?> contract) {
            throw new NoClassDefFoundError("android/content/Context");
        }
    }

    /** Outranks the others, but its filter can't run here: not available, and the lookups go on. */
    @ServiceRank(9)
    @AvailabilityConstraint(LackingClassFilter.class)
    public static class AndroidOnlyGreeter implements Greeter {
        public String greet() {
            return "android";
        }
    }

    @Contract
    public interface Missing {
    }

    public static class Client implements PostConstruct {
        final Greeter byConstructor;
        @Inject Greeter best;
        @Inject @NamedAlias({"none", "low"}) Greeter low;
        @Inject Reference<Greeter> ref;
        @Inject List<Reference<Greeter>> refs;
        @Inject List<Greeter> all;
        @Inject Provider<Greeter> provider;
        @Inject @Optional Missing missing;
        Services services;
        boolean injectedBeforePostConstruct;

        @Inject
        public Client(@NamedAlias("low") Greeter g) {
            this.byConstructor = g;
        }

        @Inject
        void setServices(Services services) {
            this.services = services;
        }

        public void postConstruct() {
            injectedBeforePostConstruct = null != best && null != services;
        }
    }

    public static class NeedsMissing {
        @Inject Missing missing;
    }

    @Singleton
    public static class Starter implements PostStarted {
        static int started;

        public void postStarted() {
            started++;
        }
    }

    @ConfigBean
    @Named("TestCfg")
    public interface TestConfigBean {
        @DefaultValue("7")
        int getSize();

        @DefaultValue("abc")
        String getLabel();
    }

    @Contract
    public interface Sized {
        TestConfigBean getConfig();
    }

    @Singleton
    @ConfiguredBy(TestConfigBean.class)
    public static class ConfiguredGreeter implements Sized {
        private final TestConfigBean cfg;

        @Inject
        public ConfiguredGreeter(TestConfigBean cfg) {
            this.cfg = cfg;
        }

        public TestConfigBean getConfig() {
            return cfg;
        }
    }

    /** Persister holding its configurations in memory. */
    static class MemoryPersister implements ConfigPersister {
        final List<ProviderConfiguration<?>> stored = new ArrayList<ProviderConfiguration<?>>();

        public void store(ProviderConfiguration<?> config) {
            stored.add(config);
        }

        public void store(ProviderConfiguration<?> config, String fileName) {
            stored.add(config);
        }

        public boolean remove(ProviderConfiguration<?> config) {
            return stored.remove(config);
        }

        public boolean remove(String fileNamePrefix) {
            return false;
        }

        public List<ProviderConfiguration<?>> loadAll() {
            return new ArrayList<ProviderConfiguration<?>>(stored);
        }
    }

    private ManagedServices ms;
    private NanoServices services;

    @Before
    public void start() {
        ms = ManagedServices.start(null, null);
        services = NanoServices.getGlobalInstance();
    }

    @After
    public void stop() {
        if (null != ManagedServices.resume()) {
            ms.stop(null);
        }
        Environment.getInstance().setSystemProvider(ConfigPersister.class, null);
    }

    @Test
    public void lookupByContractAliasAndRank() {
        assertEquals("high", services.lookupFirst(Greeter.class).greet());
        assertEquals("low", services.lookup(Greeter.class, "low").greet());
        assertEquals("high", services.lookupFirst(Greeter.class, null, "high").greet());
        List<Reference<Greeter>> all = services.lookup(Greeter.class);
        assertEquals(2, all.size());
        assertEquals(HighGreeter.class, all.get(0).getType());
        assertEquals(LowGreeter.class, all.get(1).getType());
        assertNull(services.lookup(Greeter.class, "nobody", false));
        try {
            services.lookup(Greeter.class, "nobody");
            fail();
        } catch (PlatformRuntimeException expected) {
        }
    }

    @Test
    public void singletonCreatedOnce() {
        assertSame(services.lookupFirst(Greeter.class), services.lookupFirst(Greeter.class));
        assertNotSame(services.lookup(Greeter.class, "low"), services.lookup(Greeter.class, "low"));
    }

    @Test
    public void injectsEachKind() {
        Client c = services.createAndInitialize(Client.class);
        assertEquals("low", c.byConstructor.greet());
        assertEquals("high", c.best.greet());
        assertEquals("low", c.low.greet());
        assertEquals("high", c.ref.get().greet());
        assertEquals(2, c.refs.size());
        assertEquals(2, c.all.size());
        assertSame(c.best, c.provider.get());
        assertSame(services, c.services);
        assertNull(c.missing);
        assertTrue(c.injectedBeforePostConstruct);
        assertEquals(Collections.singletonList("low"), services.getServiceInfo(c.refs.get(1)).getNameAliases());
    }

    @Test(expected = PlatformRuntimeException.class)
    public void missingRequiredDependencyFails() {
        services.createAndInitialize(NeedsMissing.class);
    }

    @Test
    public void startResumeStop() {
        int started = Starter.started;
        ms.stop(null);
        ms = ManagedServices.start(null, null);
        services = NanoServices.getGlobalInstance();
        assertEquals(started + 1, Starter.started);
        assertSame(ms, ManagedServices.resume());
        assertSame(ms, ManagedServices.start(null, null));
        assertSame(services, services.lookupFirst(Services.class));
        Reference<?> reg = services.register(new LowGreeter(), null, Collections.singletonList("extra"), null,
                null, true, 9, false, null);
        assertEquals("low", services.lookupFirst(Greeter.class).greet());
        services.lookup(Greeter.class, "high");
        services.lookup(Greeter.class, "low");
        int destroyed = HighGreeter.destroyed;
        int lowDestroyed = LowGreeter.destroyed;
        final boolean[] ran = new boolean[1];
        ms.stop(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        assertFalse(ran[0]);
        ms.stop(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        assertTrue(ran[0]);
        assertEquals(destroyed + 1, HighGreeter.destroyed);
        // A non-singleton is not kept by the kernel after use, so not destroyed by it either.
        assertEquals(lowDestroyed, LowGreeter.destroyed);
        // A stopped kernel builds no new services.
        assertNull(services.lookupFirst(Greeter.class));
        assertNull(NanoServices.getGlobalInstance());
        assertNull(ManagedServices.resume());
        assertFalse(services.getServiceInfo(reg).exists());
    }

    @Test
    public void configuredServiceGetsDefaultsThenStoredOverride() {
        // Without a stored configuration (and no defaultConfig) the service is not made.
        assertNull(services.lookupFirst(Sized.class));
        assertEquals(7, services.createAndInitialize(ConfiguredGreeter.class).getConfig().getSize());
        ms.stop(null);

        MemoryPersister persister = new MemoryPersister();
        Properties props = new Properties();
        props.setProperty("size", "9");
        persister.stored.add(new ProviderConfigurationImpl<TestConfigBean>("TestCfg", "1", props, TestConfigBean.class, false));
        Environment.getInstance().setSystemProvider(ConfigPersister.class, persister);
        final Sized[] early = new Sized[1];
        ms = ManagedServices.start(null, new Runnable() {
            public void run() {
                early[0] = NanoServices.getGlobalInstance().lookupFirst(Sized.class);
            }
        });
        services = NanoServices.getGlobalInstance();

        // The service looked up while starting is the one the stored configuration serves.
        assertSame(early[0], services.lookupFirst(Sized.class));
        TestConfigBean cfg = services.lookupFirst(Sized.class).getConfig();
        assertEquals(9, cfg.getSize());
        assertEquals("abc", cfg.getLabel());

        // An update replaces the live service by one built from the new values, and is stored.
        ConfiguredProviders cps = services.lookupFirst(ConfiguredProviders.class);
        ProviderConfiguration<TestConfigBean> pc = cps.getConfigurations(TestConfigBean.class).get(0);
        assertEquals(1, cps.addConfiguration(pc, true).size());
        Properties next = new Properties();
        next.setProperty("size", "11");
        assertTrue(cps.updateConfiguration(pc, cps.createProviderConfiguration("TestCfg", "1", next,
                TestConfigBean.class).getConfigBean(), true));
        assertEquals(11, services.lookupFirst(Sized.class).getConfig().getSize());
        assertEquals("11", persister.stored.get(1).getConfiguration().getValueAsString("size"));
    }
}
