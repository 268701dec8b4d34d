/*
 * Performs the user and user-config lookups of ConsoleClient as GETs against the current tenant's
 * Keycloak realm URL, with the same paths and retry setup. Each call first resolves the base URL
 * from TenantContextHolder, failing with IllegalStateException when no tenant is set. It then
 * builds headers whose tenantId comes from ConsoleClientTenantUtils, so both sources must hold a
 * tenant before any method is invoked. Only findModuloConfigByTenantModuloAndUser is cached.
 */
package br.com.ralronex.console.client;

import br.com.ralronex.console.client.config.ConsoleClientConfiguration;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.ModuloConfigDTO;
import br.com.ralronex.console.dto.RolesUsuarioDTO;
import br.com.ralronex.console.dto.UsuarioDTO;
import br.com.ralronex.console.dto.UsuarioEntidadeDTO;
import br.com.ralronex.console.utils.Page;
import br.com.ralronex.console.utils.Slice;
import br.com.ralronex.keycloakmultirealm.resolver.KeycloakResolver;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.multitenant.util.ConsoleClientTenantUtils;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;

import org.keycloak.adapters.KeycloakDeployment;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.retry.annotation.Retryable;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class UsuarioClient {

    /**
     * With Spring Retry, 2 attempts means the first call plus one retry on an exception.
     */
    private static final int MAX_ATTEMPTS = 2;

    private final KeycloakResolver keycloakResolver;
    /**
     * Lombok generates a package-private getRestTemplate() exposing this same instance to classes
     * in the package.
     */
    @Getter(AccessLevel.PACKAGE)
    private final RestTemplate restTemplate;

    public UsuarioClient(final KeycloakResolver keycloakResolver, final RestTemplate restTemplate) {
        this.keycloakResolver = keycloakResolver;
        this.restTemplate = restTemplate;
    }

    /**
     * Cached under CACHE_TENANT_MODULO_USUARIO keyed by tenant, modulo and idUsuario; the realm
     * and tenantId header follow the tenant in context, which that key does not include.
     */
    @Retryable(maxAttempts = MAX_ATTEMPTS)
    @Cacheable(value = ConsoleClientConfiguration.CACHE_TENANT_MODULO_USUARIO)
    public ModuloConfigDTO findModuloConfigByTenantModuloAndUser(final String tenant, final Modulo modulo,
                                                                 final String idUsuario) {
        final URI uri = UriComponentsBuilder.fromHttpUrl(getBaseUrlCurrentTenant())
                .path("/cliente/por-tenant/{id}/modulo-config/{modulo}/usuario/{idUsuario}")
                .buildAndExpand(tenant, modulo.getCodigo(), idUsuario)
                .toUri();
        return restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(), ModuloConfigDTO.class).getBody();
    }

    @Retryable(maxAttempts = MAX_ATTEMPTS)
    public RolesUsuarioDTO findAllRolesByUsuarioAndEntidadeAndModulo(final UUID idUsuario, final UUID idEntidade, final Modulo modulo) {
        // modulo enters the path through toString(), idUsuario and idEntidade through their UUID
        // text.
        final URI uri = UriComponentsBuilder.fromHttpUrl(getBaseUrlCurrentTenant())
                .path("/usuario/{id}/entidades/{entidadeId}/modulos/{modulo}/roles")
                .buildAndExpand(idUsuario, idEntidade, modulo)
                .toUri();
        return restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(), RolesUsuarioDTO.class).getBody();
    }

    @Retryable(maxAttempts = MAX_ATTEMPTS)
    public UsuarioDTO findUsuarioById(final UUID idUsuario) {
        final URI uri = UriComponentsBuilder.fromHttpUrl(getBaseUrlCurrentTenant())
                .path("/usuario/{id}")
                .buildAndExpand(idUsuario)
                .toUri();
        return restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(), UsuarioDTO.class).getBody();
    }

    @Retryable(maxAttempts = MAX_ATTEMPTS)
    public Page<UsuarioDTO> findAllUsuarios(final String search, final Long page, final Long size, final Boolean showDisable) {
        // search enters as a {search} placeholder so buildAndExpand after encode() escapes
        // reserved characters, e.g. "x y&z" becomes x%20y%26z; the other three values are literal
        // text and a null one throws NullPointerException.
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        queryParams.add("search", "{search}");
        queryParams.add("page", page.toString());
        queryParams.add("size", size.toString());
        queryParams.add("showDisable", showDisable.toString());

        final URI uri = UriComponentsBuilder.fromHttpUrl(getBaseUrlCurrentTenant())
                .path("/usuario")
                .queryParams(queryParams)
                .encode()
                .buildAndExpand(search)
                .toUri();
        return restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(),
                new ParameterizedTypeReference<Page<UsuarioDTO>>() {
                }).getBody();
    }

    @Retryable(maxAttempts = MAX_ATTEMPTS)
    public Slice<UsuarioDTO> findByGroupAndEntidadeAndRole(final String search, final UUID entidadeId, final String role, final Modulo modulo,
                                                           final Long page, final Long size) {
        // entidadeId, modulo, page and size must be non-null; a null search or role is sent
        // empty; both are encoded as URI variables.
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        queryParams.add("search", "{search}");
        queryParams.add("entidadeId", entidadeId.toString());
        queryParams.add("role", "{role}");
        queryParams.add("modulo", modulo.toString());
        queryParams.add("page", page.toString());
        queryParams.add("size", size.toString());

        final URI uri = UriComponentsBuilder.fromHttpUrl(getBaseUrlCurrentTenant())
                .path("/usuario/usuarios-entidade-role")
                .queryParams(queryParams)
                .encode()
                .buildAndExpand(search, role)
                .toUri();
        return restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(),
                new ParameterizedTypeReference<Slice<UsuarioDTO>>() {
                }).getBody();
    }

    @Retryable(maxAttempts = MAX_ATTEMPTS)
    public List<UsuarioEntidadeDTO> findAllEntidadesByUsuario(final String idUsuario) {
        // String.format inserts idUsuario before RestTemplate expands the string as a URI
        // template, unlike the URI-based methods above.
        final String url = String.format("%s/usuario/%s/entidades", getBaseUrlCurrentTenant(), idUsuario);
        return restTemplate.exchange(url, HttpMethod.GET, buildHeaders(),
                new ParameterizedTypeReference<List<UsuarioEntidadeDTO>>() {
                }).getBody();
    }

    /**
     * Auth server base B and realm R give B/realms/R. Every method calls this before buildHeaders,
     * so a missing tenant fails here with a message rather than inside header building.
     */
    private String getBaseUrlCurrentTenant() {
        final Tenant tenant = Optional.ofNullable(TenantContextHolder.getTenant())
                .orElseThrow(() -> new IllegalStateException("Tenant não foi definido."));
        final KeycloakDeployment deployment = keycloakResolver.getKeycloakDeployment(tenant);
        return String.format("%s/realms/%s", deployment.getAuthServerBaseUrl(), deployment.getRealm());
    }

    /**
     * Every request carries JSON content-type and accept headers plus the tenantId from
     * ConsoleClientTenantUtils.getTenant(); the GET entities have no body.
     */
    private <T> HttpEntity<T> buildHeaders() {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("tenantId", ConsoleClientTenantUtils.getTenant().getId());
        return new HttpEntity<>(headers);
    }
}
