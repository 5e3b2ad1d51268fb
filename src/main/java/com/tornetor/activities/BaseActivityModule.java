package com.tornetor.activities;

import com.tornetor.scopes.ActivityScope;

import dagger.Module;
import dagger.Provides;

/**
 * Module to configure dagger providers for classes that extend BaseActivity
 */
@Module
public class BaseActivityModule {

    private final BaseActivity baseActivity;


    /**
     * Holds the activity whose component is being built, so it can be provided back into that
     * activity's own injections.
     */
    public BaseActivityModule(final BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    /**
     * Activity scope, and each activity builds its own component, so this is one instance per
     * activity.
     */
    @ActivityScope
    @Provides
    BaseActivity provideBaseActivity() {
        return baseActivity;
    }

}
