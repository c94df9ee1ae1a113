/*
 * Supplies message bundle instances for injection, resolving each one from the contract type
 * requested at the injection point. Only the contextual methods work: get(ipCtx) looks the bundle
 * up through PlatformLogMessages, and getProvider wraps that result in a reference.
 */
package com.priraro.i18n;

import com.priraro.common.SimpleReference;
import com.priraro.common.api.Description;
import com.priraro.common.api.Reference;
import com.priraro.inject.ContextualDependency;
import com.priraro.inject.ContextualProvider;
import com.priraro.spi.PlatformProvider;

import javax.inject.Singleton;

@Singleton
@Description("Provides injection support for message bundles")
public class PlatformMessagesProvider
implements ContextualProvider<PlatformMessages>, PlatformProvider
{

    @Override
    public String getVersion()
    {
        return "2.2.1";
    }

    @Override
    public PlatformMessages get()
    {
        // Without an injection point there is no contract type to resolve, so the plain get is
        // rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object get(ContextualDependency ipCtx)
    {
        return PlatformLogMessages.get((Class<? extends PlatformMessages>)ipCtx.getContractNeeded());
    }

    @Override
    public Reference<?> getProvider(ContextualDependency ipCtx)
    {
        // Each call does a fresh lookup through get(ipCtx) and wraps the result.
        return new SimpleReference<>(get(ipCtx));
    }

}
