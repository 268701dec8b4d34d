/*
 * Lombok bean pairing an entity's id with its name for a user.
 */
package br.com.ralronex.console.dto;

import java.util.UUID;

import lombok.Data;

@Data
public class UsuarioEntidadeDTO {

    private UUID idEntidade;
    private String nome;
}
