package com.priraro.user.common;

import com.priraro.api.MagnetUri;
import com.priraro.common.Utils;
import com.priraro.common.api.IterableResource;
import com.priraro.model.api.ResourceManager;
import com.priraro.security.api.idm.UserAccountPrincipal;
import com.priraro.user.api.UserAccount;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.security.auth.Subject;

/**
 * Container for all methods of dealing with user accounts and principals.
 *
 */
@Singleton
public class UserAccountHelper
{
    /**
     * Field injection leaves this null outside the injector, and getAutomaticUserAccountPrincipals
     * dereferences it.
     */
    @Inject
    private ResourceManager entityManager;


    /**
     * Extract the UserAccounts from the given Subject
     * @param subject The subject with principals set
     * @param userAccountType Concrete subclass of UserAccount to look for in the Subject
     * @param collectionType The collection type, compared with the collection name of the account's uri, or <b>null<b> if any
     * @param entityType The entity type, or <b>null<b> if any
     * @param domain The domain, or <b>null<b> if any
     * @return The set of found UserAccount principals, or <b>null<b> if the subject has no principals
     */
    @SuppressWarnings("unchecked")
    public<T extends UserAccount> Set<T> extractUserAccountsFromSubject(Class<T> userAccountType, Subject subject,
                                                                        String collectionType, String entityType, String domain)
    {
        // null means there was no subject or no principal set, which differs from an empty set
        // where no principal matched.
        Set<T> result = null;
        if ((null != subject) && (null != subject.getPrincipals()))
        {
            result = new HashSet<>();
            for (Principal p : subject.getPrincipals())
            {
                // This tests the runtime class, so subclasses of userAccountType match too.
                if (userAccountType.isAssignableFrom(p.getClass()))
                {
                    MagnetUri uri = UserAccount.class.cast(p).getMagnetUri();
                    // A null uri passes only when all three filters are null. Otherwise this
                    // clause is false, and short-circuiting skips the uri dereferences below.
                    // collectionType is compared with the uri's collection name.
                    if (((null != uri) || ((null == collectionType) && (null == entityType) && (null == domain))) &&
                        ((null == collectionType) || (Utils.eq(collectionType, uri.getCollectionName()))) &&
                        ((null == entityType) || (Utils.eq(entityType, uri.getEntityType()))) &&
                        ((null == domain) || (Utils.eq(domain, uri.getDomain())))
                       )
                    {
                        // The unchecked cast holds because of the isAssignableFrom check above.
                        result.add((T)p);
                    }
                }
            }
        }

        return result;
    }
    
    /**
     * Retrieve the automatic user account principals for the given user 
     * @param userUri the magnet uri of a User entity
     * @return set of UserAccountPrincipal objects
     */
    public Set<UserAccountPrincipal> getAutomaticUserAccountPrincipals(MagnetUri userUri) {
        Set<UserAccountPrincipal> set = new HashSet<>();
        IterableResource<UserAccount> uas = entityManager.readRelated(userUri, "accounts", null);
        for (UserAccount ua : uas) {
            // A null flag counts as false, so such accounts are left out.
            Boolean autoAdd = ua.isAutomaticallyIncludedIfExternallyAuthenticated();
            if (null != autoAdd && autoAdd) {
                // Each UserAccount is added as the principal itself, so equal accounts collapse
                // into one entry.
                set.add(ua);
            }
        }
        return set;
    }

}
