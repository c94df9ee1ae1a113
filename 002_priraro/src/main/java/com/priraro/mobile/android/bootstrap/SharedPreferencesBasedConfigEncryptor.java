/*
 * Marks every attribute of a schema whose type is ConnectionServiceConfigBean as
 * security-sensitive and stops the encryptor chain at this interceptor for that schema, while
 * schemas of any other type get the inherited behaviour.
 */
package com.priraro.mobile.android.bootstrap;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.connection.ConnectionServiceConfigBean;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.inject.ServiceRank;
import com.priraro.security.api.encrypt.ConfigEncryptorInterceptor;

import javax.inject.Singleton;

/**
 * Treats <strong>any</strong> attributes of {@link ConnectionServiceConfigBean} as security-sensitive and
 * short-circuits the encryptor chain for them.
 *
 */
@Singleton
@AvailabilityConstraint(AndroidRuntimeEnvValidation.class)
@ServiceRank(4)
public class SharedPreferencesBasedConfigEncryptor extends ConfigEncryptorInterceptor
{

    /**
     * Matches only the exact fully qualified interface name, so a schema typed as an
     * implementation such as DefaultConfigBean is not covered.
     */
    public boolean weCareAbout(AttributeSchema schema) {
        String type = schema.getType();
        return type.equals(ConnectionServiceConfigBean.class.getName());
    }

    @Override
    protected boolean hasSecuritySensitive(AttributeSchema schema)
    {
        if (weCareAbout(schema))
            return true;
        return super.hasSecuritySensitive(schema);
    }

    /**
     * For matching schemas the key and attribute type are ignored, so every key counts as
     * sensitive.
     */
    @Override
    protected boolean isSecuritySensitive(AttributeSchema schema, String key, AttributeType<?> atType)
    {
        if (weCareAbout(schema))
            return true;
        return super.isSecuritySensitive(schema, key, atType);
    }

    @Override
    protected boolean shouldShortcircuitChain(AttributeSchema schema)
    {
        if (weCareAbout(schema))
            return true;
        return super.shouldShortcircuitChain(schema);
    }
}
