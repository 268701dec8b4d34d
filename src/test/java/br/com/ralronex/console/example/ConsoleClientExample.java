/*
 * Starts a Spring context without a web server, scanning br.com.ralronex, puts the given tenant on
 * the thread and prints the result of each ConsoleClient lookup once. Each call feeds the next:
 * the cliente found by tenant gives the id for the cliente and module lookups, the first active
 * user gives the id for the user lookups, and that user's first entity and first role drive the
 * role and group queries.
 */
package br.com.ralronex.console.example;

import br.com.ralronex.console.client.ConsoleClient;
import br.com.ralronex.console.dto.ClienteDTO;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.UsuarioDTO;
import br.com.ralronex.console.dto.UsuarioEntidadeDTO;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import java.util.Arrays;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * What a caller's app does: scan br.com.ralronex, set the tenant and call each lookup once.
 * Arguments: a tenant and a module code, e.g. "acme financeiro".
 */
@SpringBootApplication(scanBasePackages = "br.com.ralronex")
public class ConsoleClientExample {

    public static void main(final String[] args) {
        // The Keycloak properties are set here, so KeycloakResolver's @Value constructor finds
        // them; the try block closes the context when main ends or throws.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ConsoleClientExample.class)
            .web(WebApplicationType.NONE)
            .properties("keycloak.auth-server-url=http://localhost:8180", "keycloak.resource=console-client",
                "keycloak.credentials.secret=segredo")
            .run()) {
            final String tenant = args[0];
            // The second argument is matched against each constant's codigo, not its name, so
            // financeiro selects FINANCEIRO; an unknown code makes orElseThrow throw
            // NoSuchElementException, and fewer than two arguments give an
            // ArrayIndexOutOfBoundsException.
            final Modulo modulo = Arrays.stream(Modulo.values()).filter(m -> m.getCodigo().equals(args[1])).findFirst().orElseThrow();
            final ConsoleClient client = context.getBean(ConsoleClient.class);
            // The tenant must be on the thread before the first lookup; ConsoleClientTest shows
            // that user lookups throw IllegalStateException without one.
            TenantContextHolder.setTenant(Tenant.of(tenant));

            final ClienteDTO cliente = client.findClienteByTenant(tenant);
            System.out.println("findClienteByTenant: " + cliente);
            System.out.println("findClienteById: " + client.findClienteById(cliente.getId()));
            System.out.println("findModulosByCliente: " + client.findModulosByCliente(cliente.getId()));
            System.out.println("findModuloConfigByTenantAndModulo: " + client.findModuloConfigByTenantAndModulo(tenant, modulo));
            System.out.println("findAllModuloConfigByModuloAndClienteAtivo: " + client.findAllModuloConfigByModuloAndClienteAtivo(modulo));
            // Page 0, size 10, active users only; get(0) below throws IndexOutOfBoundsException
            // when no user comes back.
            final var usuarios = client.findAllUsuarios(null, 0L, 10L, false);
            System.out.println("findAllUsuarios: " + usuarios);
            final UsuarioDTO usuario = usuarios.getContent().get(0);
            System.out.println("findUsuarioById: " + client.findUsuarioById(usuario.getId()));
            System.out.println("findModuloConfigByTenantModuloAndUser: "
                + client.findModuloConfigByTenantModuloAndUser(tenant, modulo, usuario.getId().toString()));
            final var entidades = client.findAllEntidadesByUsuario(usuario.getId().toString());
            System.out.println("findAllEntidadesByUsuario: " + entidades);
            // As with the users, the first entity and then the first role of the chosen module are
            // taken, so the run fails for a user with no entity or no role in that module.
            final UsuarioEntidadeDTO entidade = entidades.get(0);
            final var roles = client.findAllRolesByUsuarioAndEntidadeAndModulo(usuario.getId(), entidade.getIdEntidade(), modulo);
            System.out.println("findAllRolesByUsuarioAndEntidadeAndModulo: " + roles);
            System.out.println("findByGroupAndEntidadeAndRole: "
                + client.findByGroupAndEntidadeAndRole(null, entidade.getIdEntidade(), roles.getRoles().get(0), modulo, 0L, 10L));
        }
    }
}
