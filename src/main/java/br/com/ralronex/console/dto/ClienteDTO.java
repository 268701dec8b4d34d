/*
 * Lombok-generated bean holding a cliente's id, name, tenant and active flag.
 */
package br.com.ralronex.console.dto;

import java.util.UUID;

import lombok.Data;

@Data
public class ClienteDTO {

    private UUID id;
    private String nome;
    private String tenant;
    private Boolean ativo;
}
