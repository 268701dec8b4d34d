/*
 * Adds authentication and tenant routing to every call made through the console RestTemplates. It
 * first puts a bearer access token in the authorization header, taken from the Keycloak client
 * that is resolved for the current internal tenant. When the call runs on a servlet request
 * thread, it also forwards the caller's host in x-tenant-host. It then hands the request on.
 */
package br.com.ralronex.console.client.config;

import br.com.ralronex.keycloakmultirealm.resolver.KeycloakResolver;
import br.com.ralronex.multitenant.util.ConsoleClientTenantUtils;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RequiredArgsConstructor
public class ConsoleRequestInterceptor implements ClientHttpRequestInterceptor {

    public static final String X_TENANT_HOST = "x-tenant-host";
    public static final String X_FORWARDED_HOST = "x-forwarded-host";
    private final KeycloakResolver keycloakResolver;

    @Override
    public ClientHttpResponse intercept(final HttpRequest request, final byte[] body, final ClientHttpRequestExecution execution)
        throws IOException {

        // set replaces any authorization header already on the request; the token comes from the
        // same token manager that ConsoleResponseErrorHandler invalidates on 401.
        request.getHeaders().set(
            "authorization",
            "Bearer " + this.keycloakResolver
                .getKeycloak(ConsoleClientTenantUtils.getTenantInternal())
                .tokenManager()
                .getAccessToken()
                .getToken());

        // This is null when the call runs outside a request-bound thread, such as scheduled or
        // async work, and then no tenant host is sent.
        final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes != null && ServletRequestAttributes.class.isAssignableFrom(attributes.getClass())) {
            final ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) attributes;
            // Takes the first non-null value: an incoming x-tenant-host wins, else
            // x-forwarded-host, else the server name; an empty header string is not null and would
            // still win.
            final String hostname = ObjectUtils.firstNonNull(
                servletRequestAttributes.getRequest().getHeader(X_TENANT_HOST),
                servletRequestAttributes.getRequest().getHeader(X_FORWARDED_HOST),
                servletRequestAttributes.getRequest().getServerName());

            request.getHeaders().set(X_TENANT_HOST, hostname);
        }
        return execution.execute(request, body);
    }
}
