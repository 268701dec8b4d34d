/*
 * Implements ConsoleClient as blocking HTTP GETs through one shared RestTemplate, each endpoint
 * appended to a Keycloak realm URL that getBaseUrl derives from the KeycloakResolver. Client and
 * module-config lookups go to the fixed OxyRalronex realm with headers lacking tenantId. User
 * lookups go to the realm of the tenant in TenantContextHolder and carry a tenant id in a tenantId
 * header. A tenant must be set in context before any current-tenant call, or
 * getBaseUrlCurrentTenant throws before a request is sent. Most methods are retried once by Spring
 * Retry, and two tenant/module lookups are cached.
 */
package br.com.ralronex.console.client;

import br.com.ralronex.console.client.config.ConsoleClientConfiguration;
import br.com.ralronex.console.dto.ClienteDTO;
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
import lombok.extern.slf4j.Slf4j;

import org.keycloak.adapters.KeycloakDeployment;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.annotation.Retryable;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
public class ConsoleClientImpl implements ConsoleClient {

    /**
     * Spring Retry counts the first call as an attempt, so 2 means one initial request plus at
     * most one retry on an exception.
     */
    private static final int MAX_ATTEMPTS = 2;

    private final KeycloakResolver keycloakResolver;
    /**
     * Lombok generates a package-private getRestTemplate(), so classes in this package can reach
     * this same RestTemplate instance.
     */
    @Getter(AccessLevel.PACKAGE)
    private final RestTemplate restTemplate;

    public ConsoleClientImpl(final KeycloakResolver keycloakResolver, final RestTemplate restTemplate) {
        this.keycloakResolver = keycloakResolver;
        this.restTemplate = restTemplate;
    }

    @Override
    @Retryable(maxAttempts = MAX_ATTEMPTS)
    public ClienteDTO findClienteById(final UUID clienteId) {
        // buildAndExpand fills {id} with the UUID text, so base B gives B/cliente/<uuid>; a null
        // clienteId throws NullPointerException before any request.
        final URI uri = UriComponentsBuilder.fromHttpUrl(getBaseUrlOxyRalronex())
                .path("/cliente/{id}")
                .buildAndExpand(clienteId.toString())
                .toUri();
        // Returns the deserialized body as is, which is null when the response carries no body.
        return restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(), ClienteDTO.class).getBody();
    }

    @Override
    public ClienteDTO findClienteByTenant(final String tenant) {
        // This method has no @Retryable, so a failure reaches the caller on the first attempt; the
        // formatted String is passed to RestTemplate as a URI template rather than a prebuilt URI.
        final String url = String.format("%s/cliente/por-tenant/%s", getBaseUrlOxyRalronex(), tenant);
        return restTemplate.exchange(url, HttpMethod.GET, this.buildHeaders(), ClienteDTO.class).getBody();
    }

    @Override
    @Retryable(maxAttempts = MAX_ATTEMPTS)
    public List<ModuloConfigDTO> findModulosByCliente(final UUID clienteId) {
        final URI uri = UriComponentsBuilder.fromHttpUrl(getBaseUrlOxyRalronex())
                .path("/cliente/{id}/modulo-config")
                .buildAndExpand(clienteId.toString())
                .toUri();
        // The anonymous ParameterizedTypeReference subclass keeps the List<ModuloConfigDTO> type
        // argument at runtime so the JSON array is read into DTOs.
        return restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(), new ParameterizedTypeReference<List<ModuloConfigDTO>>() {
        }).getBody();
    }

    /**
     * Results are cached under CACHE_TENANT_MODULO keyed by the tenant and modulo arguments;
     * thrown exceptions are not cached, so a failed lookup is attempted again on the next call.
     */
    @Override
    @Retryable(maxAttempts = MAX_ATTEMPTS)
    @Cacheable(value = ConsoleClientConfiguration.CACHE_TENANT_MODULO)
    public Optional<ModuloConfigDTO> findModuloConfigByTenantAndModulo(final String tenant,
                                                                       final Modulo modulo) {
        final URI uri = UriComponentsBuilder.fromHttpUrl(getBaseUrlOxyRalronex())
                .path("/cliente/por-tenant/{id}/modulo-config/{modulo}")
                .buildAndExpand(tenant, modulo.getCodigo())
                .toUri();
        // 404 and 400 are caught here and mean no configuration, so they never trigger a retry;
        // any other client error is rethrown and, with MAX_ATTEMPTS 2, retried once.
        try {
            ResponseEntity<ModuloConfigDTO> response = restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(), ModuloConfigDTO.class);
            return Optional.ofNullable(response.getBody());
        } catch (final HttpClientErrorException ex) {
            log.warn("Client error ao recuperar dados do tenant [{}:{}]. {}", tenant, modulo, ex.getMessage(), ex);
            switch (ex.getStatusCode()) {
                case NOT_FOUND:
                case BAD_REQUEST:
                    return Optional.empty(); // se não houver configuração -> retorna empty
                default:
                    throw ex; // Repropaga o erro
            }
        }
    }

    /**
     * Unlike findModuloConfigByTenantAndModulo this targets the current tenant's realm, while the
     * {id} path variable comes from the tenant argument; it shares the CACHE_TENANT_MODULO_USUARIO
     * cache name with UsuarioClient's copy of this lookup.
     */
    @Override
    @Retryable(maxAttempts = MAX_ATTEMPTS)
    @Cacheable(value = ConsoleClientConfiguration.CACHE_TENANT_MODULO_USUARIO)
    @Deprecated(since = "2.3.89")
    public ModuloConfigDTO findModuloConfigByTenantModuloAndUser(final String tenant, final Modulo modulo,
                                                                 final String idUsuario) {
        final URI uri = UriComponentsBuilder.fromHttpUrl(getBaseUrlCurrentTenant())
                .path("/cliente/por-tenant/{id}/modulo-config/{modulo}/usuario/{idUsuario}")
                .buildAndExpand(tenant, modulo.getCodigo(), idUsuario)
                .toUri();
        // The tenantId header comes from ConsoleClientTenantUtils.getTenant(), whereas the base
        // URL above comes from TenantContextHolder.
        return restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(ConsoleClientTenantUtils.getTenant()), ModuloConfigDTO.class).getBody();
    }

    @Override
    @Retryable(maxAttempts = MAX_ATTEMPTS)
    public List<ModuloConfigDTO> findAllModuloConfigByModuloAndClienteAtivo(final Modulo modulo) {
        final URI uri = UriComponentsBuilder.fromHttpUrl(getBaseUrlOxyRalronex())
                .path("/cliente/ativos/modulo-config/{modulo}")
                .buildAndExpand(modulo.getCodigo())
                .toUri();
        return restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(), new ParameterizedTypeReference<List<ModuloConfigDTO>>() {
        }).getBody();
    }

    @Override
    @Retryable(maxAttempts = MAX_ATTEMPTS)
    @Deprecated(since = "2.3.89")
    public RolesUsuarioDTO findAllRolesByUsuarioAndEntidadeAndModulo(final UUID idUsuario, final UUID idEntidade, final Modulo modulo) {
        // modulo is expanded through its toString() here, not getCodigo() as in the tenant config
        // paths; both UUIDs are expanded through toString().
        final URI uri = UriComponentsBuilder.fromHttpUrl(getBaseUrlCurrentTenant())
                .path("/usuario/{id}/entidades/{entidadeId}/modulos/{modulo}/roles")
                .buildAndExpand(idUsuario, idEntidade, modulo)
                .toUri();
        // The URI is built first, so a null context tenant has already raised
        // IllegalStateException before buildHeaders receives it.
        return restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(TenantContextHolder.getTenant()), RolesUsuarioDTO.class).getBody();
    }

    @Override
    @Retryable(maxAttempts = MAX_ATTEMPTS)
    @Deprecated(since = "2.3.89")
    public UsuarioDTO findUsuarioById(final UUID idUsuario) {
        final URI uri = UriComponentsBuilder.fromHttpUrl(getBaseUrlCurrentTenant())
                .path("/usuario/{id}")
                .buildAndExpand(idUsuario)
                .toUri();
        return restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(TenantContextHolder.getTenant()), UsuarioDTO.class).getBody();
    }

    @Override
    @Retryable(maxAttempts = MAX_ATTEMPTS)
    @Deprecated(since = "2.3.89")
    public Page<UsuarioDTO> findAllUsuarios(final String search, final Long page, final Long size, final Boolean showDisable) {
        // search is added as the {search} placeholder so that, after encode(), buildAndExpand
        // escapes it strictly: "a&b=c" becomes a%26b%3Dc instead of splitting into extra
        // parameters; page, size and showDisable go in literally and must be non-null.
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
        return restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(ConsoleClientTenantUtils.getTenant()),
                new ParameterizedTypeReference<Page<UsuarioDTO>>() {
                }).getBody();
    }

    @Override
    @Retryable(maxAttempts = MAX_ATTEMPTS)
    @Deprecated(since = "2.3.89")
    public Slice<UsuarioDTO> findByGroupAndEntidadeAndRole(final String search, final UUID entidadeId, final String role, final Modulo modulo,
                                                           final Long page, final Long size) {
        // entidadeId, modulo, page and size must be non-null; search and role may be null and are
        // then sent empty; both are encoded as URI variables.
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
        return restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(TenantContextHolder.getTenant()),
                new ParameterizedTypeReference<Slice<UsuarioDTO>>() {
                }).getBody();
    }

    @Override
    @Retryable(maxAttempts = MAX_ATTEMPTS)
    @Deprecated(since = "2.3.89")
    public List<UsuarioEntidadeDTO> findAllEntidadesByUsuario(final String idUsuario) {
        // idUsuario is interpolated before RestTemplate expands the string as a URI template.
        final String url = String.format("%s/usuario/%s/entidades", getBaseUrlCurrentTenant(), idUsuario);
        return restTemplate.exchange(url, HttpMethod.GET, this.buildHeaders(TenantContextHolder.getTenant()),
                new ParameterizedTypeReference<List<UsuarioEntidadeDTO>>() {
                }).getBody();
    }

    /**
     * Adds the tenant's id as the tenantId header next to JSON content-type and accept headers;
     * the entity has no body since every call is a GET, and a null tenant throws
     * NullPointerException.
     */
    private <T> HttpEntity<T> buildHeaders(final Tenant tenant) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("tenantId", tenant.getId());

        return new HttpEntity<>(headers);
    }

    /**
     * Without a tenantId header; used for calls to the fixed OxyRalronex realm.
     */
    private <T> HttpEntity<T> buildHeaders() {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        return new HttpEntity<>(headers);
    }

    /**
     * Tenant.of builds the fixed OxyRalronex tenant, so these calls resolve the same realm
     * whatever tenant is in context.
     */
    private String getBaseUrlOxyRalronex() {
        return this.getBaseUrl(Tenant.of("OxyRalronex"));
    }

    private String getBaseUrlCurrentTenant() {
        // A missing context tenant fails here with a message-less IllegalStateException, before
        // any header building or HTTP call.
        return this.getBaseUrl(Optional.ofNullable(TenantContextHolder.getTenant())
                .orElseThrow(IllegalStateException::new));
    }

    private String getBaseUrl(final Tenant tenant) {
        // Joins the deployment's auth server base URL and realm: base B and realm R give
        // B/realms/R, to which each method appends its path.
        final KeycloakDeployment deployment = this.keycloakResolver.getKeycloakDeployment(tenant);
        return String.format("%s/realms/%s", deployment.getAuthServerBaseUrl(), deployment.getRealm());
    }
}
