/*
 * Builds a Keycloak adapter deployment and an admin client for the realm named by the tenant id,
 * the first time each tenant asks, and keeps them for later calls. All of them point at one server
 * and use one client id and secret from the properties.
 */
package br.com.ralronex.keycloakmultirealm.resolver;

import br.com.ralronex.multitenant.domain.Tenant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.keycloak.OAuth2Constants;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.keycloak.representations.adapters.config.AdapterConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Resolves the Keycloak realm of each tenant, whose name is the tenant id. One deployment and one
 * admin client are kept per tenant, so the token a client caches is reused and invalidated on the
 * same instance.
 */
@Component
public class KeycloakResolver {

    private final String authServerUrl;
    private final String clientId;
    private final String clientSecret;
    /**
     * Keyed by Tenant, whose equality is by id, so any Tenant.of with the same id finds the same
     * entry; entries are never removed, so each map grows with every tenant seen.
     */
    private final Map<Tenant, KeycloakDeployment> deployments = new ConcurrentHashMap<>();
    private final Map<Tenant, Keycloak> keycloaks = new ConcurrentHashMap<>();

    public KeycloakResolver(@Value("${keycloak.auth-server-url}") final String authServerUrl,
                            @Value("${keycloak.resource}") final String clientId,
                            @Value("${keycloak.credentials.secret}") final String clientSecret) {
        this.authServerUrl = authServerUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public KeycloakDeployment getKeycloakDeployment(final Tenant tenant) {
        // computeIfAbsent on a ConcurrentHashMap runs the builder at most once per tenant even
        // when threads race, so every caller shares one deployment.
        return this.deployments.computeIfAbsent(tenant, key -> {
            final AdapterConfig config = new AdapterConfig();
            config.setAuthServerUrl(this.authServerUrl);
            config.setRealm(key.getId());
            config.setResource(this.clientId);
            config.setCredentials(Map.of("secret", this.clientSecret));
            return KeycloakDeploymentBuilder.build(config);
        });
    }

    public Keycloak getKeycloak(final Tenant tenant) {
        // The client-credentials grant makes the admin client authenticate as this client itself
        // with the secret, so no user password is needed; the realm it logs into is the tenant's
        // own.
        return this.keycloaks.computeIfAbsent(tenant, key -> KeycloakBuilder.builder()
            .serverUrl(this.authServerUrl)
            .realm(key.getId())
            .grantType(OAuth2Constants.CLIENT_CREDENTIALS)
            .clientId(this.clientId)
            .clientSecret(this.clientSecret)
            .build());
    }
}
