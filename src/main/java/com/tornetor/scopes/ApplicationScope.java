package com.tornetor.scopes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * Dagger scope for classes that are bound to the {@link android.app.Application} lifetime.
 */
@Retention(RetentionPolicy.RUNTIME)
@Scope
public @interface ApplicationScope {
}
