/*
 * Declares a dependency-injection component in UserScope that takes outside bindings from
 * ApplicationComponent and its own bindings from TorneTorUserModule. Accessor methods hand out the
 * per-user model objects and services, and the inject methods fill the injectable members of
 * fragments, activities, the telephony service and the session.
 */
package com.tornetor.models.user;

import com.tornetor.Application;
import com.tornetor.ApplicationComponent;
import com.tornetor.fragments.BaseFragment;
import com.tornetor.models.AppInfo;
import com.tornetor.models.SipDevices;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.scopes.UserScope;
import com.tornetor.telephony.TelephonyService;
import com.tornetor.ui.BaseFlowActivity;
import com.tornetor.ui.NavActivity;

import dagger.Component;

@UserScope
@Component(
    dependencies = ApplicationComponent.class,
    modules = TorneTorUserModule.class
)
public interface TorneTorUserComponent {
  Application application();

  /**
   * Types that the module binds with UserScope are built once per component instance, so these
   * accessors return the same object for as long as that component lives.
   */
  Account account();
  Enterprise enterprise();
  EnterpriseUserSettings enterpriseUserSettings();
  UserProfile userProfile();
  UserSettings userSettings();
  UserSubscription userSubscription();
  AppInfo appInfo();
  EnterpriseSubscription enterpriseSubscription();
  SipDevices sipDevices();
  TorneTorApiService torneTorApiService();

  /**
   * Members injection only: the object passed in must already exist, and only its injectable
   * fields and methods are set.
   */
  void inject(BaseFragment baseFragment);
  void inject(NavActivity navActivity);
  void inject(TelephonyService service);
  void inject(UserSession userSession);
  void inject(BaseFlowActivity baseFlowActivity);
}
