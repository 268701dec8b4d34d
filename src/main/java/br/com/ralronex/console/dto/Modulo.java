package br.com.ralronex.console.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Módulos do sistema; the console paths under /cliente take the codigo, those under /usuario the
 * constant's name.
 */
@Getter
@RequiredArgsConstructor
public enum Modulo {

    FINANCEIRO("financeiro"),
    ESTOQUE("estoque"),
    RECURSOS_HUMANOS("rh");

    /**
     * RECURSOS_HUMANOS has the code rh, not its name, so paths must pick the right one.
     */
    private final String codigo;
}
