package br.com.ralronex.multitenant.domain;

import lombok.Value;

/**
 * A tenant of the console; its id is also the name of its Keycloak realm.
 */
@Value(staticConstructor = "of")
public class Tenant {

    String id;
}
