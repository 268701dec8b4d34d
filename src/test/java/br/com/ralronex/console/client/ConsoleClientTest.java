/*
 * Boots the example application with no web server and runs each ConsoleClient and UsuarioClient
 * lookup against a ConsoleStubServer started in-process from stubs/console-stub.json, asserting
 * values from that data file. A DynamicPropertySource points the Keycloak properties at that
 * server before the context starts. Before each test the acme tenant is put on the thread and the
 * caches are emptied, so every lookup reaches the server. Two tests swap the RestTemplate's
 * transport for a MockRestServiceServer to check headers and error handling, and mark the context
 * dirty so later tests get a fresh one. Others check token renewal after a 401, cache keys and the
 * failure without a tenant.
 */
package br.com.ralronex.console.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.headerDoesNotExist;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import br.com.ralronex.console.client.config.ConsoleClientConfiguration;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.UsuarioDTO;
import br.com.ralronex.console.example.ConsoleClientExample;
import br.com.ralronex.console.utils.Page;
import br.com.ralronex.console.utils.Slice;
import br.com.ralronex.keycloakmultirealm.resolver.KeycloakResolver;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.stub.ConsoleStubServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.admin.client.token.TokenManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.SimpleKey;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The jobs of the client, through the beans of ConsoleClientConfiguration as the example joins
 * them, against the stand-in of stubs/ and its data file.
 */
@SpringBootTest(classes = ConsoleClientExample.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class ConsoleClientTest {

    /**
     * Tenant put on the thread before each test; the ids below are records of the data file, e.g.
     * CLIENTE is the cliente whose tenant is acme.
     */
    private static final String TENANT = "acme";
    private static final UUID CLIENTE = UUID.fromString("1b4e28ba-2fa1-11d2-883f-0016d3cca427");
    private static final UUID ANA = UUID.fromString("a1111111-1111-4111-8111-111111111111");
    private static final UUID CARLA = UUID.fromString("c3333333-3333-4333-8333-333333333333");
    private static final UUID MATRIZ = UUID.fromString("e1111111-1111-4111-8111-111111111111");
    private static ConsoleStubServer stub;

    @Autowired
    private ConsoleClient consoleClient;
    @Autowired
    private UsuarioClient usuarioClient;
    @Autowired
    private KeycloakResolver keycloakResolver;
    @Autowired
    private ConsoleClientConfiguration configuration;
    @Autowired
    private CacheManager cacheManager;

    @DynamicPropertySource
    static void keycloak(final DynamicPropertyRegistry registry) throws IOException {
        // Spring calls this while building each context, before any bean reads the properties; the
        // null check keeps a single server across those builds.
        if (stub == null) {
            // Port 0 lets the OS choose a free port, which getPorta then reads from the bound
            // address.
            stub = new ConsoleStubServer(Path.of("stubs/console-stub.json"), 0);
        }
        // KeycloakResolver reads these three through its @Value constructor, so its deployments
        // and admin clients both aim at this server.
        registry.add("keycloak.auth-server-url", () -> "http://localhost:" + stub.getPorta());
        registry.add("keycloak.resource", () -> "console-client");
        registry.add("keycloak.credentials.secret", () -> "segredo");
    }

    @BeforeEach
    void tenant() {
        // Emptying the caches keeps a result cached by an earlier test from answering a lookup
        // that this test expects to reach the server.
        TenantContextHolder.setTenant(Tenant.of(TENANT));
        this.configuration.emptyCache();
    }

    @AfterEach
    void limpar() {
        // The tenant and the request attributes are thread-local, so without this a later test on
        // the same thread would inherit them.
        TenantContextHolder.setTenant(null);
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void findClienteById() {
        assertEquals("acme", this.consoleClient.findClienteById(CLIENTE).getTenant());
    }

    @Test
    void findClienteByTenant() {
        assertEquals(CLIENTE, this.consoleClient.findClienteByTenant("acme").getId());
    }

    @Test
    void findModulosByCliente() {
        // Order follows the cliente's modulos list in the data file, and the DTO's modulo comes
        // back as the enum constant.
        assertEquals(List.of(Modulo.FINANCEIRO, Modulo.ESTOQUE),
            this.consoleClient.findModulosByCliente(CLIENTE).stream().map(c -> c.getModulo()).collect(Collectors.toList()));
    }

    /**
     * bindTo replaces the RestTemplate's request factory with a mock one, so the context is
     * discarded afterwards and later tests get a RestTemplate that reaches the real server again.
     */
    @Test
    @DirtiesContext
    void findModuloConfigByTenantAndModuloIsEmptyOnlyOnNotFound() {
        // These two calls run before the binding below, so they still reach the in-process server.
        assertEquals("BRL", this.consoleClient.findModuloConfigByTenantAndModulo(TENANT, Modulo.FINANCEIRO).orElseThrow()
            .getConfiguracoes().get("moeda"));
        // No cliente has tenant desconhecido, so the server answers 404 and the client must give
        // an empty Optional rather than throw.
        assertTrue(this.consoleClient.findModuloConfigByTenantAndModulo("desconhecido", Modulo.FINANCEIRO).isEmpty());

        final MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate()).build();
        // token() goes through the resolver's admin client, not the RestTemplate, so it still
        // works after the binding; times(2) expects the 403 to be requested twice, each time with
        // acme's current token, before HttpClientErrorException.Forbidden surfaces.
        server.expect(ExpectedCount.times(2), header("authorization", "Bearer " + token()))
            .andRespond(withStatus(HttpStatus.FORBIDDEN));
        assertThrows(HttpClientErrorException.Forbidden.class,
            () -> this.consoleClient.findModuloConfigByTenantAndModulo(TENANT, Modulo.ESTOQUE));
        server.verify();
    }

    @Test
    void findModuloConfigByTenantModuloAndUser() {
        // moeda is the cliente's while limite differs per user: the server lays each user's
        // settings for the module over the cliente's configuracoes.
        assertEquals(Map.of("moeda", "BRL", "limite", "1000"), this.consoleClient
            .findModuloConfigByTenantModuloAndUser(TENANT, Modulo.FINANCEIRO, ANA.toString()).getConfiguracoes());
        assertEquals(Map.of("moeda", "BRL", "limite", "5000"), this.usuarioClient
            .findModuloConfigByTenantModuloAndUser(TENANT, Modulo.FINANCEIRO, CARLA.toString()).getConfiguracoes());
    }

    @Test
    void findAllModuloConfigByModuloAndClienteAtivo() {
        // Only active clientes that have FINANCEIRO appear, in data-file order.
        assertEquals(List.of("acme", "beta"), this.consoleClient.findAllModuloConfigByModuloAndClienteAtivo(Modulo.FINANCEIRO)
            .stream().map(c -> c.getTenant()).collect(Collectors.toList()));
    }

    @Test
    void findAllRolesByUsuarioAndEntidadeAndModulo() {
        // Roles are per entity and module: Ana at MATRIZ has two in FINANCEIRO and one in ESTOQUE,
        // in the data file's order.
        assertEquals(List.of("GESTOR", "APROVADOR"),
            this.consoleClient.findAllRolesByUsuarioAndEntidadeAndModulo(ANA, MATRIZ, Modulo.FINANCEIRO).getRoles());
        assertEquals(List.of("CONSULTA"),
            this.usuarioClient.findAllRolesByUsuarioAndEntidadeAndModulo(ANA, MATRIZ, Modulo.ESTOQUE).getRoles());
    }

    @Test
    void findUsuarioById() {
        assertEquals("Ana Souza", this.consoleClient.findUsuarioById(ANA).getNome());
        assertEquals("Carla Dias", this.usuarioClient.findUsuarioById(CARLA).getNome());
    }

    @Test
    void findAllUsuarios() {
        // Page 0 of size 1 without disabled users: content holds only ANA, yet totalElements is 2,
        // so it counts every active match and not just the page.
        final Page<UsuarioDTO> ativos = this.consoleClient.findAllUsuarios(null, 0L, 1L, false);
        assertEquals(List.of(ANA), ativos.getContent().stream().map(u -> u.getId()).collect(Collectors.toList()));
        assertEquals(2, ativos.getTotalElements());
        // showDisable true lets bruno's inactive record through; with false the server would
        // filter it out.
        final Page<UsuarioDTO> bruno = this.usuarioClient.findAllUsuarios("bruno", 0L, 10L, true);
        assertEquals(List.of(false), bruno.getContent().stream().map(u -> u.getAtivo()).collect(Collectors.toList()));
        // The server's URLDecoder reads a raw '+' as a space, so these two calls check how each
        // client sends a '+' in search; both must find one user.
        assertEquals(1, this.consoleClient.findAllUsuarios("ana+fin", 0L, 10L, false).getTotalElements());
        assertEquals(1, this.usuarioClient.findAllUsuarios("ana+fin", 0L, 10L, false).getTotalElements());
    }

    @Test
    void findByGroupAndEntidadeAndRole() {
        // Slice of size 2 from page 0: hasNext true means more than 2 GESTOR users at MATRIZ in
        // FINANCEIRO, since the server compares the match count with (0 + 1) * 2.
        final Slice<UsuarioDTO> gestores = this.consoleClient.findByGroupAndEntidadeAndRole(null, MATRIZ, "GESTOR", Modulo.FINANCEIRO, 0L, 2L);
        assertEquals(2, gestores.getContent().size());
        assertTrue(gestores.isHasNext());
        // search and role narrow together: of the users matching ana, only ANA holds APROVADOR at
        // MATRIZ.
        final Slice<UsuarioDTO> aprovadores = this.usuarioClient.findByGroupAndEntidadeAndRole("ana", MATRIZ, "APROVADOR", Modulo.FINANCEIRO, 0L, 2L);
        assertEquals(List.of(ANA), aprovadores.getContent().stream().map(u -> u.getId()).collect(Collectors.toList()));
        assertEquals(1, this.consoleClient.findByGroupAndEntidadeAndRole("ana+fin", MATRIZ, "GESTOR", Modulo.FINANCEIRO, 0L, 2L).getContent().size());
        assertEquals(1, this.usuarioClient.findByGroupAndEntidadeAndRole("ana+fin", MATRIZ, "GESTOR", Modulo.FINANCEIRO, 0L, 2L).getContent().size());
    }

    @Test
    void findAllEntidadesByUsuario() {
        // Ana belongs to two entities, Carla only to MATRIZ.
        assertEquals(2, this.consoleClient.findAllEntidadesByUsuario(ANA.toString()).size());
        assertEquals(List.of(MATRIZ), this.usuarioClient.findAllEntidadesByUsuario(CARLA.toString()).stream()
            .map(e -> e.getIdEntidade()).collect(Collectors.toList()));
    }

    /**
     * Dirties the context for the same reason as the 403 test: the RestTemplate keeps the mock
     * request factory.
     */
    @Test
    @DirtiesContext
    void interceptorSendsTokenOfTenantAndTenantHostOfTheRequest() {
        final MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate()).build();
        final String bearer = "Bearer " + token();
        server.expect(header("x-tenant-host", "servidor.local")).andExpect(header("authorization", bearer))
            .andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));
        server.expect(header("x-tenant-host", "proxy.local")).andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));
        server.expect(header("x-tenant-host", "tenant.local")).andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));
        server.expect(headerDoesNotExist("x-tenant-host")).andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));

        final MockHttpServletRequest request = new MockHttpServletRequest();
        request.setServerName("servidor.local");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        this.consoleClient.findClienteById(CLIENTE);
        request.addHeader("x-forwarded-host", "proxy.local");
        this.consoleClient.findClienteById(CLIENTE);
        request.addHeader("x-tenant-host", "tenant.local");
        this.consoleClient.findClienteById(CLIENTE);
        // With no request attributes bound, the client has no incoming request to take a host
        // from.
        RequestContextHolder.resetRequestAttributes();
        this.consoleClient.findClienteById(CLIENTE);
        server.verify();
    }

    @Test
    void unauthorizedDropsTheTokenAndTheRetryGetsANewOne() {
        // The first call makes the admin client hold a token the server knows. After forgetTokens
        // the server answers 401 to it, and the call must still succeed by dropping that token and
        // retrying. token() then shows a new token has replaced the old one on the same shared
        // instance.
        this.consoleClient.findClienteById(CLIENTE);
        final String antes = token();
        stub.forgetTokens();
        assertEquals("acme", this.consoleClient.findClienteById(CLIENTE).getTenant());
        assertNotEquals(antes, token());
    }

    @Test
    void lookupsAreCachedUntilEmptyCache() {
        this.consoleClient.findModuloConfigByTenantAndModulo(TENANT, Modulo.FINANCEIRO);
        this.usuarioClient.findModuloConfigByTenantModuloAndUser(TENANT, Modulo.FINANCEIRO, ANA.toString());
        // Spring's default key generator wraps several arguments into a SimpleKey of all of them
        // in order, so these keys match what the two lookups store; the second lookup goes through
        // UsuarioClient yet lands in the tenant-module-user cache.
        final SimpleKey tenantModulo = new SimpleKey(TENANT, Modulo.FINANCEIRO);
        final SimpleKey tenantModuloUsuario = new SimpleKey(TENANT, Modulo.FINANCEIRO, ANA.toString());
        assertNotNull(this.cacheManager.getCache(ConsoleClientConfiguration.CACHE_TENANT_MODULO).get(tenantModulo));
        assertNotNull(this.cacheManager.getCache(ConsoleClientConfiguration.CACHE_TENANT_MODULO_USUARIO).get(tenantModuloUsuario));

        this.configuration.emptyCache();
        assertNull(this.cacheManager.getCache(ConsoleClientConfiguration.CACHE_TENANT_MODULO).get(tenantModulo));
        assertNull(this.cacheManager.getCache(ConsoleClientConfiguration.CACHE_TENANT_MODULO_USUARIO).get(tenantModuloUsuario));
    }

    @Test
    void tenantRealmCallsFailWithoutTenant() {
        // User lookups need the tenant's realm; with no tenant on the thread, both clients must
        // throw IllegalStateException.
        TenantContextHolder.setTenant(null);
        assertThrows(IllegalStateException.class, () -> this.consoleClient.findUsuarioById(ANA));
        assertThrows(IllegalStateException.class, () -> this.usuarioClient.findUsuarioById(ANA));
    }

    /**
     * AopTestUtils unwraps any Spring proxy around the client bean down to ConsoleClientImpl, to
     * reach the RestTemplate that the tests bind a mock server to.
     */
    private RestTemplate restTemplate() {
        return ((ConsoleClientImpl) AopTestUtils.getUltimateTargetObject(this.consoleClient)).getRestTemplate();
    }

    /**
     * acme's token from the admin client that KeycloakResolver keeps for that tenant;
     * getAccessToken returns the held token while it is valid and fetches one otherwise.
     */
    private String token() {
        final TokenManager tokenManager = this.keycloakResolver.getKeycloak(Tenant.of(TENANT)).tokenManager();
        return tokenManager.getAccessToken().getToken();
    }
}
