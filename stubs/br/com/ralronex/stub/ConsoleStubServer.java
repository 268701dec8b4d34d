/*
 * Stand-in for the Keycloak server and the console service, which are not available here. It
 * issues plain client-credentials tokens and answers the console GETs that the client makes, computed
 * from a JSON data file (stubs/console-stub.json). Tests start it in-process; main runs it alone.
 */
package br.com.ralronex.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class ConsoleStubServer {

    private static final Pattern REALM = Pattern.compile("/realms/([^/]+)/(.*)");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final JsonNode dados;
    private final HttpServer server;

    public ConsoleStubServer(final Path arquivoDados, final int porta) throws IOException {
        this.dados = this.mapper.readTree(arquivoDados.toFile());
        this.server = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        this.server.createContext("/", this::atender);
        this.server.start();
    }

    public static void main(final String[] args) throws IOException {
        final ConsoleStubServer stub = new ConsoleStubServer(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Console stand-in on http://localhost:" + stub.getPorta());
    }

    public int getPorta() {
        return this.server.getAddress().getPort();
    }

    /**
     * Forgets every issued token, as a restart does: the next call with an old token gets 401.
     */
    public void forgetTokens() {
        this.tokens.clear();
    }

    private void atender(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        System.out.printf("%s %s tenantId=%s x-tenant-host=%s%n", exchange.getRequestMethod(), path,
            exchange.getRequestHeaders().getFirst("tenantId"), exchange.getRequestHeaders().getFirst("x-tenant-host"));
        int status = 200;
        Object resposta;
        final Matcher realm = REALM.matcher(path);
        final String autorizacao = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!realm.matches()) {
            status = 404;
            resposta = Map.of("error", "not found");
        } else if ("POST".equals(exchange.getRequestMethod()) && "protocol/openid-connect/token".equals(realm.group(2))) {
            final Map<String, String> form = parametros(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Any client_credentials request gets a token here, whatever its realm, client id or
            // secret; Keycloak checks the client's credentials and answers an error for wrong
            // ones.
            if ("client_credentials".equals(form.get("grant_type"))) {
                final String token = UUID.randomUUID().toString();
                this.tokens.add(token);
                // expires_in says 300 seconds, but these tokens never expire and stay accepted
                // until forgetTokens, whereas a Keycloak token stops being valid after its
                // lifespan.
                resposta = Map.of("access_token", token, "expires_in", 300, "token_type", "Bearer");
            } else {
                status = 400;
                resposta = Map.of("error", "unsupported_grant_type");
            }
        } else if (!autorizacao.startsWith("Bearer ") || !this.tokens.contains(autorizacao.substring(7))) {
            status = 401;
            resposta = Map.of("error", "unauthorized");
        } else {
            try {
                resposta = responder(realm.group(1), realm.group(2), parametros(exchange.getRequestURI().getRawQuery()));
                if (resposta == null) {
                    status = 404;
                    resposta = Map.of("error", "not found");
                }
            } catch (final IllegalArgumentException ex) {
                status = 400;
                resposta = Map.of("error", "bad request");
            }
        }
        final byte[] corpo = this.mapper.writeValueAsBytes(resposta);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, corpo.length);
        exchange.getResponseBody().write(corpo);
        exchange.close();
    }

    /**
     * The console GETs; null means nothing matches (404), IllegalArgumentException a module code
     * the data does not know (400).
     */
    private Object responder(final String realm, final String rota, final Map<String, String> query) {
        String[] p;
        if ((p = casar(rota, "cliente/por-tenant/([^/]+)/modulo-config/([^/]+)/usuario/([^/]+)")) != null) {
            final ObjectNode config = config(cliente("tenant", p[0]), p[1]);
            final JsonNode usuario = usuario(realm, p[2]);
            if (config == null || usuario == null) {
                return null;
            }
            usuario.path("configuracoes").path(config.get("modulo").asText()).fields()
                .forEachRemaining(e -> ((ObjectNode) config.get("configuracoes")).set(e.getKey(), e.getValue()));
            return config;
        } else if ((p = casar(rota, "cliente/por-tenant/([^/]+)/modulo-config/([^/]+)")) != null) {
            return config(cliente("tenant", p[0]), p[1]);
        } else if ((p = casar(rota, "cliente/por-tenant/([^/]+)")) != null) {
            return resumo(cliente("tenant", p[0]), "id", "nome", "tenant", "ativo");
        } else if ((p = casar(rota, "cliente/ativos/modulo-config/([^/]+)")) != null) {
            final String codigo = p[0];
            return lista(this.dados.path("clientes")).stream().filter(c -> c.path("ativo").asBoolean())
                .map(c -> config(c, codigo)).filter(c -> c != null).collect(Collectors.toList());
        } else if ((p = casar(rota, "cliente/([^/]+)/modulo-config")) != null) {
            final JsonNode cliente = cliente("id", p[0]);
            return cliente == null ? null : lista(cliente.path("modulos")).stream()
                .map(m -> configDe(cliente, m)).collect(Collectors.toList());
        } else if ((p = casar(rota, "cliente/([^/]+)")) != null) {
            return resumo(cliente("id", p[0]), "id", "nome", "tenant", "ativo");
        } else if (casar(rota, "usuario") != null) {
            final boolean todos = Boolean.parseBoolean(query.get("showDisable"));
            return pagina(usuarios(realm).stream().filter(u -> todos || u.path("ativo").asBoolean())
                .filter(u -> busca(u, query.get("search"))).collect(Collectors.toList()), query, "totalElements");
        } else if (casar(rota, "usuario/usuarios-entidade-role") != null) {
            return pagina(usuarios(realm).stream().filter(u -> busca(u, query.get("search")))
                .filter(u -> lista(u.path("entidades")).stream().anyMatch(e -> e.path("idEntidade").asText().equals(query.get("entidadeId"))
                    && lista(e.path("roles").path(query.get("modulo"))).stream()
                    .anyMatch(r -> query.get("role") == null || r.asText().equals(query.get("role")))))
                .collect(Collectors.toList()), query, "hasNext");
        } else if ((p = casar(rota, "usuario/([^/]+)/entidades/([^/]+)/modulos/([^/]+)/roles")) != null) {
            final JsonNode entidade = entidade(usuario(realm, p[0]), p[1]);
            if (entidade == null) {
                return null;
            }
            final ObjectNode roles = this.mapper.createObjectNode().put("idUsuario", p[0]).put("idEntidade", p[1]).put("modulo", p[2]);
            roles.set("roles", entidade.path("roles").has(p[2]) ? entidade.path("roles").get(p[2]) : this.mapper.createArrayNode());
            return roles;
        } else if ((p = casar(rota, "usuario/([^/]+)/entidades")) != null) {
            final JsonNode usuario = usuario(realm, p[0]);
            return usuario == null ? null : lista(usuario.path("entidades")).stream()
                .map(e -> resumo(e, "idEntidade", "nome")).collect(Collectors.toList());
        } else if ((p = casar(rota, "usuario/([^/]+)")) != null) {
            return resumo(usuario(realm, p[0]), "id", "nome", "email", "ativo");
        }
        return null;
    }

    private static String[] casar(final String rota, final String regex) {
        final Matcher matcher = Pattern.compile(regex).matcher(rota);
        if (!matcher.matches()) {
            return null;
        }
        final String[] grupos = new String[matcher.groupCount()];
        for (int i = 0; i < grupos.length; i++) {
            grupos[i] = matcher.group(i + 1);
        }
        return grupos;
    }

    private static List<JsonNode> lista(final JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false).collect(Collectors.toList());
    }

    private JsonNode cliente(final String campo, final String valor) {
        return lista(this.dados.path("clientes")).stream().filter(c -> c.path(campo).asText().equals(valor)).findFirst().orElse(null);
    }

    private List<JsonNode> usuarios(final String realm) {
        return lista(this.dados.path("realms").path(realm).path("usuarios"));
    }

    private JsonNode usuario(final String realm, final String id) {
        return usuarios(realm).stream().filter(u -> u.path("id").asText().equals(id)).findFirst().orElse(null);
    }

    private static JsonNode entidade(final JsonNode usuario, final String id) {
        return usuario == null ? null : lista(usuario.path("entidades")).stream()
            .filter(e -> e.path("idEntidade").asText().equals(id)).findFirst().orElse(null);
    }

    /**
     * The cliente's config of the module whose code is given; the data's "modulos" maps each code
     * to the module's name.
     */
    private ObjectNode config(final JsonNode cliente, final String codigo) {
        final JsonNode modulo = this.dados.path("modulos").get(codigo);
        if (modulo == null) {
            throw new IllegalArgumentException(codigo);
        }
        return cliente == null ? null : lista(cliente.path("modulos")).stream()
            .filter(m -> m.path("modulo").asText().equals(modulo.asText())).findFirst()
            .map(m -> configDe(cliente, m)).orElse(null);
    }

    private ObjectNode configDe(final JsonNode cliente, final JsonNode modulo) {
        final ObjectNode config = this.mapper.createObjectNode()
            .put("clienteId", cliente.path("id").asText()).put("tenant", cliente.path("tenant").asText())
            .put("modulo", modulo.path("modulo").asText());
        config.set("configuracoes", modulo.path("configuracoes").deepCopy());
        return config;
    }

    private static JsonNode resumo(final JsonNode node, final String... campos) {
        return node == null ? null : ((ObjectNode) node.deepCopy()).retain(campos);
    }

    private static boolean busca(final JsonNode usuario, final String search) {
        return search == null || usuario.path("nome").asText().toLowerCase().contains(search.toLowerCase())
            || usuario.path("email").asText().toLowerCase().contains(search.toLowerCase());
    }

    /**
     * A page (totalElements) or slice (hasNext) of the matches, page counting from 0.
     */
    private ObjectNode pagina(final List<JsonNode> usuarios, final Map<String, String> query, final String tipo) {
        final int page = Integer.parseInt(query.getOrDefault("page", "0"));
        final int size = Integer.parseInt(query.getOrDefault("size", "20"));
        final ObjectNode pagina = this.mapper.createObjectNode().put("page", page).put("size", size);
        final ArrayNode content = pagina.putArray("content");
        usuarios.stream().skip((long) page * size).limit(size).forEach(u -> content.add(resumo(u, "id", "nome", "email", "ativo")));
        if ("hasNext".equals(tipo)) {
            pagina.put("hasNext", usuarios.size() > (long) (page + 1) * size);
        } else {
            pagina.put("totalElements", usuarios.size());
        }
        return pagina;
    }

    /**
     * Query string or form body; a key without a value, or with an empty one, is left out.
     */
    private static Map<String, String> parametros(final String texto) {
        final Map<String, String> parametros = new HashMap<>();
        for (final String par : texto == null ? new String[0] : texto.split("&")) {
            final String[] kv = par.split("=", 2);
            if (kv.length == 2 && !kv[1].isEmpty()) {
                parametros.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return parametros;
    }
}
