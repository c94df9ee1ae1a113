/*
 * Keeps a pending set of connection settings in an editable bean, lets callers change it through
 * chained setters and read it back through getters, and applies it on commit. postConstruct must
 * run first: it seeds the bean from the first ConnectionServiceConfigBean configuration held by
 * the configured-providers service, or creates and registers one, or starts from defaults when
 * that service is absent. commit then takes one of two paths: it updates the stored configuration
 * when the configured-providers service exists, and otherwise builds and registers a
 * ConnectionService itself from the pending bean. Getters read only the pending bean, so they
 * reflect edits that have not yet been committed.
 */
package com.priraro.mobile.android.bootstrap;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.config.common.ClassResolver;
import com.priraro.config.common.Environment;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.connection.ConnectionService;
import com.priraro.connection.ConnectionServiceConfigBean;
import com.priraro.connection.spi.ConnectionServiceProvider;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.mobile.android.ConnectionPreferences;
import com.priraro.spi.PlatformProvider;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Preferences change as a series of read and write operations. Reads are usually followed immediately with the
 * updated writes. This implementation allows the client to do things like: {@code
 * prefs.hostName("foo").protocol("https").port("8080");  }
 *
 */
@Singleton
public class ConnectionPreferencesDefaultImpl implements ConnectionPreferences, PlatformProvider, PostConstruct
{
    /**
     * May resolve to null; postConstruct and commit both branch on that, and a null here selects
     * the path where this class creates the ConnectionService directly.
     */
    @Inject
    private Reference<ConfiguredProviders> cfgProvidersRef;
    /**
     * Read after registration in commit to check that the newly built service is the one this
     * reference now resolves to.
     */
    @Inject
    private Reference<ConnectionService> connSvcRef;
    @Inject
    private Reference<ServicesWriteable> servicesRef;
    /**
     * Factory used only on the commit path without configured providers.
     */
    @Inject
    private Reference<ConnectionServiceProvider> connSvcProvider;

    /**
     * Set once commit has registered a service of its own, so the next such commit releases that
     * service before registering its replacement.
     */
    private boolean                           weOwnConnSvc;
    /**
     * Pending, uncommitted settings; every getter and setter dereferences it, so it must be
     * non-null, which each branch of postConstruct ensures.
     */
    private DefaultConfigBean                 nextCfg;
    /**
     * Configuration last read from the providers, passed to updateConfiguration as the entry to
     * replace; it stays null when there are no configured providers or when no configuration could
     * be found or created.
     */
    private ProviderConfiguration<
        ConnectionServiceConfigBean>     currCfg;

    @Override
    public void postConstruct()
    {
        ConfiguredProviders cfgProviders = cfgProvidersRef.get();
        if (null == cfgProviders) {
            nextCfg = new DefaultConfigBean();
            return;
        }

        List<ProviderConfiguration<ConnectionServiceConfigBean>> result =
            cfgProviders.getConfigurations(ConnectionServiceConfigBean.class);
        ProviderConfiguration<ConnectionServiceConfigBean> foundCfg = null;
        String configId = null;
        // Only the first configuration found is used; any others are ignored.
        if (result.size() >= 1) {
            foundCfg = result.get(0);
            nextCfg = new DefaultConfigBean(foundCfg);
            configId = foundCfg.getConfiguration().getInstanceId();
        } else {
            nextCfg = new DefaultConfigBean();
        }
        // A found configuration is adopted only if it carries an instance id; otherwise a new one
        // is created below, even though nextCfg was already copied from the found one.
        if (null != foundCfg && null != configId) {
            currCfg = foundCfg;
        } else {
            // only create a config for the ConnectionService if one is not supplied
            try {
                ClassResolver resolver = Environment.getInstance().getClassResolver();
                // Creation happens only when the resolver yields a class for this name; a
                // ClassNotFoundException is swallowed, leaving currCfg null and nextCfg with its
                // copied or default values.
                if (null != resolver.forName("ConnectionService")) {
                    String PROVIDER_TYPE = "ConnectionService";
                    String INSTANCE_ID = "1";
                    // The new configuration is built from the pending bean with the fixed instance
                    // id "1", and updateCurrentConfig then re-reads it so currCfg and nextCfg
                    // match what the providers actually stored.
                    currCfg = cfgProviders.createProviderConfiguration(
                        PROVIDER_TYPE, INSTANCE_ID, nextCfg, ConnectionServiceConfigBean.class);
                    cfgProviders.addConfiguration(currCfg, true, true, true);
                    updateCurrentConfig();
                }
            } catch (ClassNotFoundException e) {
                // leave as-is
            }
        }
    }

    /**
     * Reloads currCfg from the first stored configuration and rebuilds nextCfg from it, discarding
     * any pending edits; throws PlatformRuntimeException when none is stored. Both callers reach
     * it only after finding the configured-providers service non-null.
     */
    private void updateCurrentConfig()
    {
        ConfiguredProviders cfgProviders = cfgProvidersRef.get();
        List<ProviderConfiguration<ConnectionServiceConfigBean>> result =
            cfgProviders.getConfigurations(ConnectionServiceConfigBean.class);
        if (result.size() >= 1) {
            currCfg = result.get(0);
            nextCfg = new DefaultConfigBean(currCfg);
        } else {
            throw new PlatformRuntimeException("Could not find expected configuration");
        }
    }

    /**
     * Returns true when the pending settings were applied: on the provider path this is the result
     * of updateConfiguration, and on the direct path it is whether connSvcRef now resolves to the
     * newly built service.
     */
    @Override
    public boolean commit()
    {
        ConfiguredProviders cfgProviders = cfgProvidersRef.get();
        if (null == cfgProviders) {
            // create a ConnectionService instance using the specified values
            if (weOwnConnSvc) {
                // Only a service this class registered itself is released; one supplied from
                // elsewhere is left registered.
                Releaseable rel = servicesRef.get().getRegisteredService(connSvcRef);
                if (null != rel) {
                    rel.release();
                }
            }
            try {
                ConnectionService connSvc = connSvcProvider.get().createConnectionService(nextCfg);
                Reference<?> ref = servicesRef.get().register(connSvc);
                servicesRef.get().initialize(connSvc);
                weOwnConnSvc = true;
                // Any exception during creation, registration or initialization is printed and
                // leads to the false return below, with weOwnConnSvc left as it was.
                return connSvcRef.get() == connSvc;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            boolean result = cfgProviders.updateConfiguration(currCfg, nextCfg, true);
            updateCurrentConfig(); // make sure currCfg is up to date (even on failure)
            return result;
        }
        return false;
    }

    /**
     * Only the fields set here are cleared; applicationId, deviceToken, senderId, the store paths,
     * keyAlias and sslType keep their pending values and are committed unchanged. The commit
     * result is checked only when assertions are enabled.
     */
    @Override
    public void reset() {
        active(false);
        autoConnect(false);
        authority("");
        hostName("");
        port("443");
        protocol("https");
        username("");
        password("".getBytes());
        keyPassword("");
        keyStorePassword("");
        trustStorePassword("");
        context("");
        boolean success = commit();
        assert success;
    }

    /**
     * Unset values come back as the bean's defaults, so this returns "http" rather than null when
     * no protocol was set.
     */
    public String getProtocol()
    {
        return nextCfg.getProtocol();
    }

    public ConnectionPreferences protocol(String protocol)
    {
        nextCfg.protocol = protocol;
        return this;
    }

    public String getContext()
    {
        return nextCfg.getContext();
    }

    public ConnectionPreferences context(String context)
    {
        nextCfg.context = context;
        return this;
    }

    @Override
    public boolean isActive()
    {
        return nextCfg.active;
    }

    @Override
    public void active(boolean active) {
        nextCfg.active = active;
    }

    @Override
    public boolean isAutoConnect()
    {
        return nextCfg.autoConnect;
    }

    public ConnectionPreferences autoConnect(boolean autoConnect)
    {
        nextCfg.autoConnect = autoConnect;
        return this;
    }

    public String getHostName()
    {
        return nextCfg.getHostname();
    }

    public ConnectionPreferences hostName(String hostName)
    {
        nextCfg.hostname = hostName;
        return this;
    }

    /**
     * With the port unset the bean reports 8080, so this returns "8080".
     */
    public String getPort()
    {
        Integer port = nextCfg.getPort();
        return null == port ? null : String.valueOf(port);
    }

    /**
     * A non-numeric value makes Integer.valueOf throw NumberFormatException and leaves the pending
     * port unchanged; null clears it so the 8080 default applies again.
     */
    public ConnectionPreferences port(String port)
    {
        nextCfg.port = null == port ? null : Integer.valueOf(port);
        return this;
    }

    public String getAuthority()
    {
        return nextCfg.getAuthority();
    }

    public ConnectionPreferences authority(String authority)
    {
        nextCfg.authority = authority;
        return this;
    }

    @Override
    public String getUsername()
    {
        return nextCfg.getUsername();
    }

    @Override
    public ConnectionPreferences username(String username)
    {
        nextCfg.username = username;
        return this;
    }

    /**
     * Returns the stored array itself, so a caller changing it alters the pending password;
     * password(byte[]) likewise keeps the caller's array rather than copying it.
     */
    @Override
    public byte[] getPassword()
    {
        return nextCfg.credential;
    }

    @Override
    public ConnectionPreferences password(byte[] password)
    {
        nextCfg.credential = password;
        return this;
    }

    public String getApplicationId()
    {
        return nextCfg.applicationId;
    }

    public ConnectionPreferences applicationId(String applicationId)
    {
        nextCfg.applicationId = applicationId;
        return this;
    }

    public String getDeviceToken()
    {
        return nextCfg.deviceToken;
    }

    public ConnectionPreferences deviceToken(String devToken)
    {
        nextCfg.deviceToken = devToken;
        return this;
    }

    public String getSenderId()
    {
        return nextCfg.senderId;
    }

    public String getTrustStorePath()
    {
        return nextCfg.getTrustStorePath();
    }

    public ConnectionPreferences trustStorePath(String trustStorePath)
    {
        nextCfg.trustStorePath = trustStorePath;
        return this;
    }

    public String getTrustStorePassword()
    {
        return nextCfg.getTrustStorePassword();
    }

    public ConnectionPreferences trustStorePassword(String trustStorePassword)
    {
        nextCfg.trustStorePassword = trustStorePassword;
        return this;
    }

    public ConnectionPreferences senderId(String senderId)
    {
        nextCfg.senderId = senderId;
        return this;
    }

    public String getKeyStorePath()
    {
        return nextCfg.getKeyStorePath();
    }

    public ConnectionPreferences keyStorePath(String keystorePath)
    {
        nextCfg.keyStorePath = keystorePath;
        return this;
    }

    public String getKeyStorePassword()
    {
        return nextCfg.getKeyStorePassword();
    }

    public ConnectionPreferences keyStorePassword(String keyStorePassword)
    {
        nextCfg.keyStorePassword = keyStorePassword;
        return this;
    }

    public String getKeyAlias()
    {
        return nextCfg.getKeyAlias();
    }

    public ConnectionPreferences keyAlias(String keyAlias)
    {
        nextCfg.keyAlias = keyAlias;
        return this;
    }

    public String getKeyPassword()
    {
        return nextCfg.getKeyPassword();
    }

    public ConnectionPreferences keyPassword(String keyPassword)
    {
        nextCfg.keyPassword = keyPassword;
        return this;
    }

    public String getSslType() { 
        return nextCfg.getSslType();
    }

    public ConnectionPreferences sslType(String sslType)
    {
        nextCfg.sslType = sslType;
        return this;
    }

    @Override
    public String getVersion()
    {
        return "2.2.1";
    }

    /**
     * Mutable ConnectionServiceConfigBean whose private fields the enclosing class writes
     * directly; the protocol, hostname, port and context getters substitute defaults for null, and
     * the rest return stored fields apart from the conversions and fixed values noted below.
     */
    public static class DefaultConfigBean implements ConnectionServiceConfigBean
    {
        private boolean    active       ;
        private boolean    autoConnect  ;
        private String     protocol     ;
        private String     hostname     ;
        private Integer    port         ;
        private String     context      ;
        /**
         * Only the copy constructor sets timeout, maxConnections and credentialType; the enclosing
         * class has no setter for them, so they carry over from the stored configuration
         * unchanged.
         */
        private Integer    timeout      ;
        private Integer    maxConnections;
        private String     username     ;
        private byte []    credential   ;
        private String     credentialType;
        private String     authority    ;
        private String     applicationId;
        private String     deviceToken  ;
        private String     senderId     ;
        private String     trustStorePath      ;
        private String     trustStorePassword  ;
        private String     keyStorePath        ;
        private String     keyStorePassword    ;
        private String     keyAlias            ;
        private String     keyPassword         ;
        private String     sslType             ;

        public DefaultConfigBean()
        {
        }

        /**
         * Copies every setting from the configuration's bean; a null configuration leaves all
         * fields unset, the same as the no-argument constructor. The credential string becomes
         * bytes in the platform default charset, and getCredential converts back the same way.
         */
        public DefaultConfigBean(ProviderConfiguration<ConnectionServiceConfigBean> currCfg)
        {
            if (null != currCfg) {
                ConnectionServiceConfigBean cfg = currCfg.getConfigBean();
                this.active = cfg.isActive();
                this.autoConnect = cfg.isAutoConnect();
                this.protocol = cfg.getProtocol();
                this.hostname = cfg.getHostname();
                this.port = cfg.getPort();
                this.context = cfg.getContext();
                this.timeout = cfg.getConnectionTimeoutInSecs();
                this.maxConnections = cfg.getMaxConnections();
                this.username = cfg.getUsername();
                String pass = cfg.getCredential();
                this.credential = null == pass ? null : pass.getBytes();
                this.credentialType = cfg.getCredentialType();
                this.authority = cfg.getAuthority();
                this.applicationId = cfg.getApplicationId();
                this.deviceToken = cfg.getDeviceToken();
                this.trustStorePath = cfg.getTrustStorePath();
                this.trustStorePassword = cfg.getTrustStorePassword();
                this.keyStorePath = cfg.getKeyStorePath();
                this.keyStorePassword = cfg.getKeyStorePassword();
                this.keyAlias = cfg.getKeyAlias();
                this.keyPassword = cfg.getKeyPassword();
                this.sslType = cfg.getSslType();
            }
        }

        /**
         * Always reports enabled, whatever active holds.
         */
        @Override
        public boolean isEnabled()
        {
            return true;
        }

        @Override
        public boolean isActive() { return active; }

        public boolean isAutoConnect() { return autoConnect; }

        /**
         * With nothing set, the bean describes protocol http, host localhost, port 8080 and
         * context "rest".
         */
        @Override
        public String getProtocol()
        {
            return null == protocol ? "http" : protocol;
        }

        @Override
        public String getHostname()
        {
            return null == hostname ? "localhost" : hostname;
        }

        @Override
        public Integer getPort()
        {
            return null == port ? Integer.valueOf(8080) : port;
        }

        @Override
        public String getContext()
        {
            return null == context ? "rest" : context;
        }

        @Override
        public Integer getConnectionTimeoutInSecs()
        {
            return timeout;
        }

        @Override
        public Integer getMaxConnections()
        {
            return maxConnections;
        }

        @Override
        public String getUsername()
        {
            return username;
        }

        @Override
        public String getCredential()
        {
            return null == credential ? null : new String(credential);
        }

        @Override
        public String getAuthority()
        {
            return authority;
        }

        @Override
        public String getApplicationId()
        {
            return applicationId;
        }

        @Override
        public String getDeviceToken()
        {
            return deviceToken;
        }

        @Override
        public String getCredentialType()
        {
            return credentialType;
        }

        @Override
        public String getSslType()
        {
            return sslType;
        }

        /**
         * A fixed verifier name, not one of the stored settings.
         */
        @Override
        public String getHostNameVerifier() {
            return "BROWSER_COMPATIBLE_HOSTNAME_VERIFIER";
        }

        @Override
        public String getKeyStorePath()
        {
            return keyStorePath;
        }

        @Override
        public String getKeyStorePassword()
        {
            return keyStorePassword;
        }

        @Override
        public String getKeyAlias()
        {
            return keyAlias;
        }

        @Override
        public String getKeyPassword()
        {
            return keyPassword;
        }

        @Override
        public String getTrustStorePath()
        {
            return trustStorePath;
        }

        @Override
        public String getTrustStorePassword()
        {
            return trustStorePassword;
        }
    }

}
