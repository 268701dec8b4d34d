/*
 * Lombok bean holding the role names a user has for one entity and module.
 */
package br.com.ralronex.console.dto;

import java.util.List;
import java.util.UUID;

import lombok.Data;

@Data
public class RolesUsuarioDTO {

    private UUID idUsuario;
    private UUID idEntidade;
    private Modulo modulo;
    private List<String> roles;
}
