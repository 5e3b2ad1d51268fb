/*
 * Fills the injectable fields of a DatabaseHelper. The SQLiteOpenHelper injector runs first, then
 * the logger and user session are taken from their providers and assigned. The providers are kept
 * from construction and asked again on each injectMembers call, so each injection gets whatever
 * instance the provider hands out at that moment.
 */
package com.tornetor.data;

import android.database.sqlite.SQLiteOpenHelper;

import com.tornetor.Logger;
import com.tornetor.models.UserSession;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DatabaseHelper_MembersInjector implements MembersInjector<DatabaseHelper> {
  private final MembersInjector<SQLiteOpenHelper> supertypeInjector;
  private final Provider<Logger> loggerProvider;
  private final Provider<UserSession> userSessionProvider;

  public DatabaseHelper_MembersInjector(
      MembersInjector<SQLiteOpenHelper> supertypeInjector,
      Provider<Logger> loggerProvider,
      Provider<UserSession> userSessionProvider) {
    this.supertypeInjector = supertypeInjector;
    this.loggerProvider = loggerProvider;
    this.userSessionProvider = userSessionProvider;
  }

  @Override
  public void injectMembers(DatabaseHelper instance) {
    // A null target fails at once with a NullPointerException, before any provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.logger = loggerProvider.get();
    instance.userSession = userSessionProvider.get();
  }

  public static MembersInjector<DatabaseHelper> create(
      MembersInjector<SQLiteOpenHelper> supertypeInjector,
      Provider<Logger> loggerProvider,
      Provider<UserSession> userSessionProvider) {
    return new DatabaseHelper_MembersInjector(
        supertypeInjector, loggerProvider, userSessionProvider);
  }
}
