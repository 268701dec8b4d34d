package br.com.ralronex.multitenant.util;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ConsoleClientTenantUtils {

    /**
     * The tenant in context, or null when none is set.
     */
    public static Tenant getTenant() {
        return TenantContextHolder.getTenant();
    }

    /**
     * The tenant in context, or the OxyRalronex tenant outside one (scheduled jobs, calls outside a
     * request).
     */
    public static Tenant getTenantInternal() {
        // This builds a new Tenant on each call. It is equal by id, so the per-tenant maps still
        // find one entry.
        return Optional.ofNullable(getTenant()).orElseGet(() -> Tenant.of("OxyRalronex"));
    }
}
