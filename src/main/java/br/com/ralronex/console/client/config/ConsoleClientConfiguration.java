/*
 * Builds the two console REST clients, ConsoleClient and UsuarioClient, each on its own
 * RestTemplate with a 10 second connect timeout, a 60 second read timeout, a request interceptor
 * that adds the tenant's bearer token and host, and an error handler that invalidates that token
 * on 401. The class also switches on retry, caching and scheduling for the application context,
 * and its scheduled method clears both named caches on a fixed rate.
 */
package br.com.ralronex.console.client.config;

import br.com.ralronex.console.client.ConsoleClient;
import br.com.ralronex.console.client.ConsoleClientImpl;
import br.com.ralronex.console.client.UsuarioClient;
import br.com.ralronex.keycloakmultirealm.resolver.KeycloakResolver;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@EnableRetry
@EnableCaching
@Configuration
@EnableScheduling
public class ConsoleClientConfiguration {

    /**
     * Cache names shared by the cached lookups and the eviction below.
     */
    public static final String CACHE_TENANT_MODULO = "console_client_cache_tenant_modulo";
    /**
     * Both names are listed in the eviction on emptyCache, so a new cache name must be added there
     * too or its entries are never cleared by the schedule.
     */
    public static final String CACHE_TENANT_MODULO_USUARIO = "console_client_cache_tenant_modulo_usuario";


    @Bean
    public ConsoleClient consoleClient(final KeycloakResolver keycloakResolver, final RestTemplateBuilder restTemplateBuilder) {
        // RestTemplateBuilder methods return a new builder instead of changing the injected one,
        // so this chain does not leak settings into the other bean.
        final var restTemplate = restTemplateBuilder
            .setConnectTimeout(Duration.ofSeconds(10))
            .setReadTimeout(Duration.ofSeconds(60))
            .interceptors(new ConsoleRequestInterceptor(keycloakResolver))
            .errorHandler(new ConsoleResponseErrorHandler(keycloakResolver))
            .build();

        return new ConsoleClientImpl(keycloakResolver, restTemplate);
    }

    @Bean
    public UsuarioClient usuarioClient(final KeycloakResolver keycloakResolver, final RestTemplateBuilder restTemplateBuilder) {
        // The same settings as consoleClient, repeated; a timeout or handler change must be made
        // in both beans to keep them alike.
        final var restTemplate = restTemplateBuilder
            .setConnectTimeout(Duration.ofSeconds(10))
            .setReadTimeout(Duration.ofSeconds(60))
            .interceptors(new ConsoleRequestInterceptor(keycloakResolver))
            .errorHandler(new ConsoleResponseErrorHandler(keycloakResolver))
            .build();

        return new UsuarioClient(keycloakResolver, restTemplate);
    }

    /**
     * allEntries clears every key in both caches, and a fixedRate of 30000 ms starts a run every
     * 30 seconds, so a cached entry lasts at most about 30 seconds.
     */
    @CacheEvict(value = {CACHE_TENANT_MODULO, CACHE_TENANT_MODULO_USUARIO}, allEntries = true)
    @Scheduled(fixedRate = 30000)
    public void emptyCache() {
        // The body only logs; the eviction is done by the annotation when the scheduler calls it.
        log.debug("emptying caches");
    }
}
