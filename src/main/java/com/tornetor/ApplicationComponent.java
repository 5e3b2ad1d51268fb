/*
 * Declares the app-wide Dagger graph, built from ApplicationModule and held in ApplicationScope.
 * The no-argument methods hand out its shared instances, and each inject method fills the @Inject
 * fields of an already created object of the listed type.
 */
package com.tornetor;

import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.AppInfo;
import com.tornetor.models.BaseModel;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.net.tornetor.TorneTorRequestInterceptor;
import com.tornetor.scopes.ApplicationScope;
import com.tornetor.services.BaseService;
import com.tornetor.ui.loggedout.LoggedOutFlowActivity;

import dagger.Component;

@Component (modules = ApplicationModule.class)
@ApplicationScope

public interface ApplicationComponent {
    Application application();
    Logger logger();
    TorneTorApiService torneTorApiService();
    UserSession userSession();
    TorneTorRequestInterceptor torneTorRequestInterceptor();
    AppInfo appInfo();
    // Application.onCreate calls this right after building the component.
    void inject(Application application);
    void inject(BaseService baseService);
    void inject(DatabaseHelper baseDatabaseHelper);
    void inject(BaseModel baseModel);
    void inject(LoggedOutFlowActivity loggedOutFlowActivity);

}
