/*
 * Screen for writing a new message, opening with optional text and recipients. createComponent
 * builds a Dagger component below the user component with a module bound to this screen, and that
 * module passes the screen's text and recipients to the Presenter. The Presenter fills the view
 * with them on the first load, checks that the recipient field holds more than commas and spaces,
 * sends through Message.send with the user's signature, and on success waits for the next inbox
 * sync before opening the new thread. Two screens are equal when their text and recipients match,
 * nulls included.
 */
package com.tornetor.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.annotations.Expose;
import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.models.Message;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.services.SyncService;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;

import dagger.Provides;

import flow.Flow;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Screen for a new message. It can open with text (a forwarded message) and recipients, a comma
 * list of "contact:<id>", "group:<id>" and phone numbers.
 */
@Layout(R.layout.screen_compose)
public class ComposeScreen extends Paths.MasterDetailPath
        implements ScreenComponentFactory<TorneTorUserComponent> {

    /**
     * Exposed to Gson, which serializes this value with the screen.
     */
    @Expose
    private final String message;

    @Expose
    private final String recipients;

    public ComposeScreen(String message, String recipients) {
        this.message = message;
        this.recipients = recipients;
    }

    @Override
    public String getTitle() {
        // Read from resources on each call, so it follows the current locale.
        return Application.getContext().getString(R.string.compose_title);
    }

    @Override
    public Paths.MasterDetailPath getMaster() {
        // Compose is shown as the detail of the inbox.
        return new InboxScreen();
    }

    @Override
    public Object createComponent(TorneTorUserComponent parentComponent) {
        // A new ComposeModule is made for each component, bound to this screen's text and
        // recipients.
        return DaggerComposeScreen_Component.builder()
                .torneTorUserComponent(parentComponent)
                .composeModule(new ComposeModule())
                .build();
    }

    /**
     * An inner class, so providePresenter hands the screen's text and recipients to the presenter.
     */
    @dagger.Module
    public class ComposeModule {
        public static final String TAG = "ComposeModule";

        @Provides
        Presenter providePresenter(Application application,
                                   Logger logger,
                                   UserSettings userSettings,
                                   TorneTorApiService torneTorApiService) {
            return new Presenter(application, logger, userSettings, torneTorApiService,
                    message, recipients);
        }
    }

    @dagger.Component(
            dependencies = TorneTorUserComponent.class,
            modules = ComposeModule.class)
    public interface Component {
        void inject(ComposeView view);
    }

    /**
     * Sends the message, signed as the user's settings say, and opens its thread once the inbox
     * sync has stored it.
     */
    public static class Presenter extends BasePresenter<ComposeView> {
        private static final String TAG = "ComposePresenter";

        private Application application;
        private Logger logger;
        private UserSettings userSettings;
        private TorneTorApiService torneTorApiService;
        private String message;
        private String recipients;

        public Presenter(Application application, Logger logger, UserSettings userSettings,
                         TorneTorApiService torneTorApiService, String message, String recipients) {
            this.application = application;
            this.logger = logger;
            this.userSettings = userSettings;
            this.torneTorApiService = torneTorApiService;
            this.message = message;
            this.recipients = recipients;
        }

        @Override
        protected void onLoad(Bundle savedInstanceState) {
            super.onLoad(savedInstanceState);
            bindData();
        }

        /**
         * Fills the fields with what the screen opened with, once; later loads keep what was
         * typed.
         */
        @Override
        void bindData() {
            // Nothing is done without a view; once both values are cleared, later loads return
            // here and the fields keep whatever was typed.
            if (getView() == null || (message == null && recipients == null)) {
                return;
            }
            getView().setMessageText(message);
            if (recipients != null && !recipients.isEmpty()) {
                // Each comma-separated item becomes one recipient: "contact:5,group:2" adds two;
                // an empty recipient string adds none.
                for (String recipient : recipients.split(",")) {
                    getView().addRecipient(recipient);
                }
            }
            // Cleared only after the view has been filled, so a load with no view leaves them for
            // the next one.
            message = null;
            recipients = null;
        }

        void onClickSend(String to, String text) {
            // Commas and surrounding spaces are ignored, so ", , " counts as no recipients and
            // shows a toast instead of sending.
            if (to.replace(",", "").trim().isEmpty()) {
                Toast.makeText(application, R.string.compose_no_recipients, Toast.LENGTH_SHORT).show();
                return;
            }
            // The loading dialog stays until the thread opens or the send fails.
            showLoadingIfOnScreen(application.getString(R.string.loading));
            Message.send(application, to, text, userSettings.getSignature(), null,
                    new Callback<JsonObject>() {
                        @Override
                        public void success(JsonObject jsonObject, Response response) {
                            openThread(jsonObject.get("thread_id").getAsString());
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            clearDialog();
                            showApiError(error);
                        }
                    }, torneTorApiService);
        }

        /**
         * The thread screen needs the thread stored locally, so it is opened after the next inbox
         * sync.
         */
        private void openThread(final String threadId) {
            Events.on(this, SyncService.SYNC_INBOX_COMPLETE, new Events.Receiver() {
                @Override
                public void onReceive(JSONObject data) {
                    // Unregistered on the first completion, so later syncs do not open the thread
                    // again.
                    Events.off(Presenter.this, SyncService.SYNC_INBOX_COMPLETE);
                    final NavActivity activity = getNavActivity();
                    if (activity == null) {
                        return;
                    }
                    // The dialog and navigation are changed on the UI thread whichever thread
                    // delivered the event.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.clearDialog();
                            Flow.get(activity).set(new ThreadScreen(threadId));
                        }
                    });
                }
            });
            // Triggered only after the listener is registered, so a sync that completes quickly is
            // still caught.
            Events.trigger(SyncService.FETCH_INBOX, null);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ComposeScreen)) {
            return false;
        }
        ComposeScreen that = (ComposeScreen) obj;
        // String.valueOf makes a null compare equal to another null instead of throwing.
        return String.valueOf(message).equals(String.valueOf(that.message))
                && String.valueOf(recipients).equals(String.valueOf(that.recipients));
    }

    @Override
    public int hashCode() {
        // Uses the same String.valueOf values as equals, so equal screens give equal hashes; two
        // null fields give "null".hashCode() * 31 + "null".hashCode().
        return String.valueOf(message).hashCode() * 31 + String.valueOf(recipients).hashCode();
    }
}
