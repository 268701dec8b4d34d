/*
 * Lombok bean holding a user's id, name, email and active flag.
 */
package br.com.ralronex.console.dto;

import java.util.UUID;

import lombok.Data;

@Data
public class UsuarioDTO {

    private UUID id;
    private String nome;
    private String email;
    private Boolean ativo;
}
