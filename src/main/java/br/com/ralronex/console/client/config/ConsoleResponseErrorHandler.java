/*
 * Keeps DefaultResponseErrorHandler's error rules but, on a 401, first invalidates the current
 * tenant's Keycloak access token, so the interceptor's next call uses a different one.
 */
package br.com.ralronex.console.client.config;

import br.com.ralronex.keycloakmultirealm.resolver.KeycloakResolver;
import br.com.ralronex.multitenant.util.ConsoleClientTenantUtils;

import java.io.IOException;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.keycloak.admin.client.Keycloak;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

@RequiredArgsConstructor
public class ConsoleResponseErrorHandler extends DefaultResponseErrorHandler {

    private final KeycloakResolver keycloakResolver;

    @Override
    public boolean hasError(final ClientHttpResponse response) throws IOException {

        // on 401 drop the cached access token so the next request fetches a new one
        if (Objects.equals(response.getStatusCode(), HttpStatus.UNAUTHORIZED)) {
            final Keycloak keycloak = this.keycloakResolver.getKeycloak(ConsoleClientTenantUtils.getTenantInternal());
            // Reads the token the same way the interceptor does, so the one invalidated is the one
            // just sent.
            final var token = keycloak.tokenManager().getAccessToken().getToken();
            keycloak.tokenManager().invalidate(token);
        }

        // A 401 still counts as a 4xx error here, so the failing call raises an error; only later
        // calls benefit.
        return super.hasError(response);
    }
}
