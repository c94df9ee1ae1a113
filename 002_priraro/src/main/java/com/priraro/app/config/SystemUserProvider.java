/*
 * Supplies one lazily built system user for injection points named "system". The first get()
 * builds the user from the optional injected URI and the application configuration. It then locks
 * the user read-only and publishes it through a volatile field, and later calls return that same
 * instance. The contextual lookups answer only for that name and return null for any other.
 */
package com.priraro.app.config;

import com.priraro.api.MagnetUri;
import com.priraro.common.SimpleReference;
import com.priraro.common.Utils;
import com.priraro.common.api.ReadOnlyTarget;
import com.priraro.common.api.Reference;
import com.priraro.inject.ContextualDependency;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.ExternalContracts;
import com.priraro.inject.Optional;
import com.priraro.model.api.common.EntityFactory;
import com.priraro.user.api.User;
import com.priraro.user.api.UserWriteable;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@ExternalContracts({User.class})
@Singleton
@Named(value = "system")
public class SystemUserProvider implements ContextualProvider<User> {

    // Volatile so that the double-checked test in get() sees a fully built, read-only user as soon
    // as the field is non-null.
    private volatile UserWriteable sysUser;

    @Inject private Reference<AppConfigService> appCfgSvc;

    private MagnetUri sysUserUri;

    // This injection is optional, and the assert expects it to be set at most once. If it is never
    // injected, get() passes null to setMagnetUri.
    @Inject
    @Named("system")
    @Optional
    void setSystemUser(MagnetUri sysUserUri) {
        assert null == this.sysUserUri;
        this.sysUserUri = sysUserUri;
    }

    @Override
    public User get() {
        if (null == sysUser) {
            synchronized(this) {
                if (null == sysUser) {
                    final UserWriteable sysUser = EntityFactory.createEntity(UserWriteable.class);
                    sysUser.setMagnetUri(sysUserUri);

                    final AppConfigBean cfg = appCfgSvc.get().getConfig();
                    sysUser.setName(cfg.getSystemUsername());
                    sysUser.setPrimaryEmailAddress(cfg.getSystemEmailAddress());
                    sysUser.setLocale(cfg.getLocale());
                    // Marks the populated user as unmodified before it is locked.
                    sysUser.setModified(false);

                    // readonly mode AFTER attributes are initialized but BEFORE setting sysUser
                    // in case some other thread goes into the first nested test and starts using
                    // the bean prematurely and it tries modify it ...
                    ReadOnlyTarget.class.cast(sysUser).setReadOnly();

                    // Published only after every attribute is set and read-only mode is on, so no
                    // other thread can see a partly built user.
                    this.sysUser = sysUser;
                }
            }
        }
        return sysUser;
    }

    @Override
    public Object get(ContextualDependency ipCtx) {
        // Any other name, for example "admin", yields null and builds nothing.
        if (Utils.eq("system", ipCtx.getName())) {
            return get();
        }
        return null;
    }

    @Override
    public Reference<?> getProvider(ContextualDependency ipCtx) {
        final User user = (User) get(ipCtx);
        // Wraps the shared user in a reference, or returns null when the name did not match.
        return null==user ? null : new SimpleReference<>(user);
    }

}
