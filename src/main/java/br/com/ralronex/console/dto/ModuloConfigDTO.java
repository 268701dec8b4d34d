/*
 * Lombok bean holding one cliente's settings for a module as key-value strings.
 */
package br.com.ralronex.console.dto;

import java.util.Map;
import java.util.UUID;

import lombok.Data;

@Data
public class ModuloConfigDTO {

    private UUID clienteId;
    private String tenant;
    private Modulo modulo;
    private Map<String, String> configuracoes;
}
