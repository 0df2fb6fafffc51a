/*
 * Resolves OAuth credential stores by name and finds a stored credential for a user. The name
 * "LOCAL" is reserved for the local store, and every other name is matched against the configured
 * model credential stores. getStoreAndCredential walks store names, taken either from
 * getOAuthStoreNames or from a single given name, and opens each one through getOAuthStore. It
 * then filters that store's credentials by user and by domain with domainSupported.
 */
package org.nordador.orqa.oauth;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map.Entry;

import org.nordador.orqa.core.Logger;
import org.nordador.orqa.credential.store.CredentialStoreConfig;

/**
 * Utility class to look up an OAuth credential store and credential.
 */
public class OAuthStoreManager {
    private static final Logger LOG = Logger.getLogger(OAuthStoreManager.class);
    
    /**
     * Gets the store identified by the provided name, which may be the String "LOCAL" for the local store.
     * @param storeName The name of the credential store to get. Must not be null or blank.
     * @return The credential store.
     * @throws Exception If the store cannot be obtained.
     * @throws IllegalArgumentException if storeName is null or empty.
     */
    public static OAuthCredentialStore getOAuthStore(String storeName) throws Exception {
        // Blank names are rejected before any lookup, so "  " throws IllegalArgumentException.
        if((storeName==null) || storeName.trim().isEmpty()) {
            throw new IllegalArgumentException();
        } else if(storeName.equals("LOCAL")) {
            return OAuthCredentialStore.getLocalOAuthStore();
        } else {
            // Exact, case-sensitive match. The first configuration with that name wins, and each
            // call builds a new store object from it.
            for(CredentialStoreConfig oauthStoreConfig : OAuthPreferences.INSTANCE.getModelCredentialStoreConfigurations()) {
                if((oauthStoreConfig.getName() != null) && storeName.equals(oauthStoreConfig.getName())) {
                    return new OAuthCredentialStore(oauthStoreConfig);
                }
            }
            throw new Exception(String.format("No OAuth store defined with name '%s'", storeName));
        }
    }

    /**
     * Gets a list of OAuth store names, including local.
     * @return The list of credential store names.
     */
    public static List<String> getOAuthStoreNames() {
        List<String> result = new ArrayList<>();
        // LOCAL always comes first, so a search over all stores tries it before any configured
        // store. Configured names follow in configuration order, skipping blank ones, which
        // getOAuthStore would reject anyway.
        result.add("LOCAL");
        for(CredentialStoreConfig oauthStoreConfig : OAuthPreferences.INSTANCE.getModelCredentialStoreConfigurations()) {
            if((oauthStoreConfig.getName() != null) && !oauthStoreConfig.getName().trim().isEmpty()) {
                result.add(oauthStoreConfig.getName());
            }
        }
        return result;
    }
    
    /**
     * Gets a store and credential, if there is a matching credential stored. The returned pair will have null for the credential if no credential is yet stored.
     * Only supported domains or their subdomains are matched.
     * @param username The OAuth username. Not null.
     * @param supportedDomains Domains or servers which the credential must support. Credentials that are not applicable to at least one of these
     * domains will not be returned.
     * @param store The name of the store to search, or null or empty to search all stores.
     * @return The credential and the store.
     * @throws Exception If the credential cannot be obtained.
     */
    public static Entry<OAuthCredentialStore, OAuthCredential> getStoreAndCredential(String username, List<String> supportedDomains, String store) throws Exception {
        // With no store given, every known store is searched in getOAuthStoreNames order;
        // otherwise only the named store is searched.
        List<String> candidateStores= (store==null || store.isEmpty())
                ?getOAuthStoreNames(): Arrays.asList(store);
        for(String candidateName : candidateStores) {
            // A store that fails to open or list is logged and skipped, so one failing store does
            // not end the search.
            try {
                OAuthCredentialStore candidate = getOAuthStore(candidateName); 
                for(OAuthCredential existingCredential : candidate.getAll()) {
                    // The user match ignores case, and the first matching credential in the first
                    // matching store is returned.
                    if(username.equalsIgnoreCase(existingCredential.getUser()) && domainSupported(existingCredential.getDomain(), supportedDomains)) {
                        return new SimpleEntry<>(candidate, existingCredential);
                    }
                }
            } catch (Exception e) {
                LOG.error(e.getLocalizedMessage (), e);
            }
        }
        // With no match, returns the store where a credential would belong, paired with a null
        // credential, using LOCAL when no store was named. With store null the result is (local
        // store, null); with store "Team" it is (Team store, null). This lookup sits outside the
        // try, so a store that fails here throws.
        if(store==null || store.isEmpty()) store = "LOCAL";
        return new SimpleEntry<>(getOAuthStore(store), null);
    }

    /**
     * Case-insensitive match on whole labels. With supported domain example.com, both example.com
     * and mail.example.com match, but badexample.com does not, because the suffix must include the
     * leading dot. An empty supported list matches nothing.
     */
    private static final boolean domainSupported(String domain, List<String> supportedDomains) {
        domain = domain.toLowerCase();
        for(String supportedDomain : supportedDomains) {
            supportedDomain = supportedDomain.toLowerCase();
            if(domain.equals(supportedDomain) || domain.endsWith("."+supportedDomain)) {
                // Matches either exactly or as a subdomain of a supported domain
                return true;
            }
        }
        return false;
    }
}
