package com.tornetor.scopes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * Dagger scope for classes that are bound to a {@link com.tornetor.models.UserSession} lifetime.
 */
@Retention(RetentionPolicy.RUNTIME)
@Scope
public @interface UserScope {
}
