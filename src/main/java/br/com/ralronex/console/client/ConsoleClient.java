package br.com.ralronex.console.client;

import br.com.ralronex.console.dto.ClienteDTO;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.ModuloConfigDTO;
import br.com.ralronex.console.dto.RolesUsuarioDTO;
import br.com.ralronex.console.dto.UsuarioDTO;
import br.com.ralronex.console.dto.UsuarioEntidadeDTO;
import br.com.ralronex.console.utils.Page;
import br.com.ralronex.console.utils.Slice;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Client for the console service; each lookup is an HTTP GET to a Keycloak realm base URL, either
 * the fixed "OxyRalronex" realm or the realm of the tenant currently in context.
 */
public interface ConsoleClient {

    ClienteDTO findClienteById(final UUID clienteId);

    /**
     * The tenant is inserted into the path as given, without URI encoding.
     */
    ClienteDTO findClienteByTenant(final String tenant);

    List<ModuloConfigDTO> findModulosByCliente(final UUID clienteId);

    /**
     * Recupera as configurações de um tenant por uma modulo
     *
     * @param tenant tenant
     * @param modulo Módulo do sistema
     */
    Optional<ModuloConfigDTO> findModuloConfigByTenantAndModulo(final String tenant, final Modulo modulo);

    /**
     * Unlike the by-tenant lookup above, this returns the DTO directly and gives no Optional for a
     * missing configuration.
     */
    ModuloConfigDTO findModuloConfigByTenantModuloAndUser(final String tenant, final Modulo modulo,
                                                          final String idUsuario);

    List<ModuloConfigDTO> findAllModuloConfigByModuloAndClienteAtivo(final Modulo modulo);

    /**
     * Roles a user holds for one entity within one module.
     */
    RolesUsuarioDTO findAllRolesByUsuarioAndEntidadeAndModulo(UUID idUsuario, UUID idEntidade, Modulo modulo);

    UsuarioDTO findUsuarioById(UUID idUsuario);

    /**
     * Recupera os usuários de forma paginada
     * <h1>Deprecated</h1>
     *
     * @param search:      pesquisa
     * @param page:        pagina que deseja consultar
     * @param size:        tamanho da pagina
     * @param showDisable: exibe usuários desativados
     */
    @Deprecated(since = "2.3.89")
    Page<UsuarioDTO> findAllUsuarios(String search, Long page, Long size, Boolean showDisable);

    /**
     * Recupera os console slice por grupo, função e entidade
     *
     * @param search:     pesquisa
     * @param entidadeId: entidade
     * @param role:       função
     * @param modulo:     modulo
     * @param page:       pagina que deseja consultar
     * @param size:       tamanho da pagina
     */
    Slice<UsuarioDTO> findByGroupAndEntidadeAndRole(String search, UUID entidadeId, String role, Modulo modulo, Long page, Long size);

    /**
     * Recupera as entidades de um usuario
     *
     * @param idUsuario:     id do usuario
     */
    List<UsuarioEntidadeDTO> findAllEntidadesByUsuario(String idUsuario);
}
