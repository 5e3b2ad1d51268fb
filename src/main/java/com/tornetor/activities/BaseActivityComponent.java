package com.tornetor.activities;

import com.tornetor.ApplicationComponent;
import com.tornetor.scopes.ActivityScope;

import dagger.Component;

/**
 * Interface to add dagger injections for a BaseActivity
 */
@ActivityScope
@Component(dependencies = ApplicationComponent.class, modules = BaseActivityModule.class)
public interface BaseActivityComponent {
    public void inject(BaseActivity activity);
}
