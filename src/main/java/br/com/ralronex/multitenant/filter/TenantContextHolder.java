package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.domain.Tenant;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The tenant of the current thread, set by the caller's request filter or job.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class TenantContextHolder {

    /**
     * Per thread and not inherited: a thread the caller starts sees no tenant unless it sets one.
     */
    private static final ThreadLocal<Tenant> TENANT = new ThreadLocal<>();

    /**
     * Null when no tenant is set.
     */
    public static Tenant getTenant() {
        return TENANT.get();
    }

    /**
     * Null clears it. A pooled thread keeps its tenant until then.
     */
    public static void setTenant(final Tenant tenant) {
        TENANT.set(tenant);
    }
}
