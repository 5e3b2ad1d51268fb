/*
 * Defines the detail screen for one conference line, keyed by the id kept in the path base. It
 * also wires the screen's presenter through a module that passes that id along. The presenter
 * looks the line up once when it is constructed, and goes back in onLoad if the record is missing.
 * It then fills the view and handles the call, invite and copy actions. Those actions hand the
 * line's number or invite text to the dialer, email, SMS, the share chooser or the clipboard.
 */
package com.tornetor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.annotations.Expose;
import com.tornetor.Application;
import com.tornetor.R;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.ConferenceLine;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.Format;

import dagger.Provides;

import javax.inject.Inject;

/**
 * Displays a single conference line.
 */
@Layout(R.layout.screen_conference_line)
public class ConferenceLineScreen extends Paths.ConferenceLinePath implements
    ScreenComponentFactory<TorneTorUserComponent> {

  /**
   * Caches the title once computed; the Expose annotation marks it for Gson serialization.
   */
  @Expose private String title;

  /**
   * Instantiates a screen showing a ConferenceLine.
   * 
   * @param conferenceLineId The id of the conference line to show.
   */
  public ConferenceLineScreen(String conferenceLineId) {
    super(conferenceLineId);
  }

  @Override
  public String getTitle() {
    // The title is computed only while still null, so a name read once is kept even if the line is
    // renamed later.
    if (title == null) {
      try {
        // The name of the stored line keyed by the inherited id becomes the title.
        title = ConferenceLine.get(conferenceLineId,
        DatabaseHelper.getInstance(Application.getContext()), Application.getContext()).getName();
      } catch (NoSuchRecordError e) {
        // A missing record falls back to the generic conference line title, and that fallback is
        // cached too.
        title = Application.getContext().getString(R.string.conference_line_title);
      }
    }
    return title;
  }

  @Override
  public Object createComponent(TorneTorUserComponent torneTorUserComponent) {
    // A new component and module are built on each call; the inner module is bound to this screen
    // instance.
    return DaggerConferenceLineScreen_Component.builder()
        .torneTorUserComponent(torneTorUserComponent)
        .conferenceLineModule(new ConferenceLineModule())
        .build();
  }

  @dagger.Module
  public class ConferenceLineModule {
    public static final String TAG = "ConferenceLineModule";

    @Provides Presenter providePresenter(Application application) {
      // Reads conferenceLineId from the enclosing screen, which is why the module is an inner
      // class.
      return new Presenter(application, DatabaseHelper.getInstance(application), conferenceLineId);
    }
  }

  @dagger.Component(dependencies = TorneTorUserComponent.class, modules = ConferenceLineModule.class)
  public interface Component {
    void inject(ConferenceLineView conferenceLineView);
  }

  public static class Presenter extends BasePresenter<ConferenceLineView> {
    private static final String TAG = "ConferenceLinePresenter";
    private Application application;
    private ConferenceLine conferenceLine;

    @Inject Presenter(Application application, DatabaseHelper databaseHelper,
        String conferenceLineId) {
      this.application = application;
      try {
        // The lookup happens once, at construction, so later database changes to the line are not
        // seen by this presenter.
        conferenceLine = ConferenceLine.get(conferenceLineId, databaseHelper, application);
      } catch (NoSuchRecordError e) {
        // The line stays null. onLoad navigates back once a view is attached.
      }
    }

    @Override protected void onLoad(Bundle savedInstanceState) {
      super.onLoad(savedInstanceState);
      // The check runs before bindData because bindData and the click handlers dereference
      // conferenceLine.
      if (conferenceLine == null) {
        getNavActivity().onBackPressed();
        return;
      }
      bindData();
    }

    @Override void bindData() {
      // Skips binding when no view is attached.
      if (getView() != null) {
        // The displayed number is formatted, while calls and invites use the raw stored number.
        getView().setNumber(Format.phoneNumber(conferenceLine.getNumber()));
        getView().setName(conferenceLine.getName());
        getView().setPin(conferenceLine.getPinText(application));
      }
    }

    void onClickCall() {
      NavActivity.call(getNavActivity(), conferenceLine.getNumber());
    }

    void onClickInviteWithEmail() {
      // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps.
      // FLAG_ACTIVITY_NEW_TASK is needed because the intent starts from the application context,
      // not an activity.
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SENDTO);
      intent.putExtra(Intent.EXTRA_TEXT, conferenceLine.getInviteText(application));
      intent.putExtra(Intent.EXTRA_SUBJECT,
          application.getString(R.string.conference_line_invite_subject));
      intent.setData(Uri.parse("mailto:"));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      application.startActivity(intent);
    }

    void onClickInviteWithMessage() {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      // The text goes in the sms_body extra, which messaging apps read for an sms: URI.
      intent.putExtra("sms_body", conferenceLine.getInviteText(application));
      intent.setData(Uri.parse("sms:"));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      application.startActivity(intent);
    }

    void onClickInvite() {
      Intent intent = new Intent();
      // Generic text share wrapped in a chooser and started from the nav activity. The inner
      // intent still carries NEW_TASK.
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_TEXT, conferenceLine.getInviteText(application));
      intent.putExtra(Intent.EXTRA_SUBJECT,
          application.getString(R.string.conference_line_invite_subject));
      intent.setType("text/plain");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getNavActivity().startActivity(Intent.createChooser(intent,
          application.getResources().getText(R.string.conference_line_invite_using)));
    }

    void onClickCopyDetails() {
      // The same invite text used for sharing is placed on the clipboard, and a short toast
      // confirms it.
      AndroidUtils.copyText(application, conferenceLine.getInviteText(application));
      Toast.makeText(application, application.getString(R.string.conference_line_invite_copied),
          Toast.LENGTH_SHORT).show();
    }
  }
}
