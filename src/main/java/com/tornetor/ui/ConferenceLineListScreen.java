/*
 * Defines the list screen for conference lines and the Dagger wiring that builds its presenter
 * from the user component. The presenter loads saved lines from the database, asks the sync
 * service to fetch fresh ones, and rebinds when the completion event arrives. Its adapter and
 * holder turn each line into a row whose click opens ConferenceLineScreen for that line's id. The
 * event receiver is registered in onLoad and removed in onSave, and syncComplete links the
 * receiver to the decision about showing the loading dialog.
 */
package com.tornetor.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.ConferenceLine;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;

import dagger.Provides;

import flow.Flow;

import java.util.ArrayList;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * The Screen of the list of conference lines.
 */
@Layout(R.layout.screen_conference_line_list)
public class ConferenceLineListScreen extends Paths.ConferenceLinePath implements ScreenComponentFactory<TorneTorUserComponent> {

  public ConferenceLineListScreen() {
    // The list shows no single line, but the shared path base still needs an id, so the fixed
    // value "-1" is passed.
    super("-1");
  }

  @Override
  public String getTitle() {
    // Read from resources through the static application context each time, so it follows the
    // current locale.
    return Application.getContext().getString(R.string.conference_line_list_title);
  }

  @Override
  public Object createComponent(TorneTorUserComponent torneTorUserComponent) {
    // Each call builds a new component with a new module. The module is an inner class, so this
    // new implicitly binds it to this screen instance.
    return DaggerConferenceLineListScreen_Component.builder()
        .torneTorUserComponent(torneTorUserComponent)
        .conferenceLineListModule(new ConferenceLineListModule())
        .build();
  }

  @dagger.Module
  public class ConferenceLineListModule {
    public static final String TAG = "ConferenceLineListModule";

    /**
     * Builds a new presenter each time it is provided, and takes the database helper from its
     * shared getInstance accessor.
     */
    @Provides Presenter providePresenter(Application application) {
      return new Presenter(application, DatabaseHelper.getInstance(application));
    }
  }

  @dagger.Component(dependencies = TorneTorUserComponent.class,
      modules = ConferenceLineListModule.class)
  public interface Component {
    void inject(ConferenceLineListView conferenceLineListView);
  }

  public static class Presenter extends BasePresenter<ConferenceLineListView> {
    private static final String TAG = "ConferenceLineListPresenter";
    /**
     * Replaced wholesale on every bindData call rather than updated in place.
     */
    private ArrayList<ConferenceLine> conferenceLineList;
    private ConferenceLineAdapter conferenceLineAdapter;
    private Application application;
    private DatabaseHelper databaseHelper;
    /**
     * Written by the event receiver and read in bindData. Volatile makes the receiver's write
     * visible to the thread that rebinds.
     */
    private volatile boolean syncComplete;

    @Inject Presenter(Application application, DatabaseHelper databaseHelper) {
      this.application = application;
      this.databaseHelper = databaseHelper;
    }

    @Override protected void onLoad(Bundle savedInstanceState) {
      super.onLoad(savedInstanceState);

      // The flag is reset before listening starts, so a completion seen by an earlier load cannot
      // hide the loading dialog this time.
      syncComplete = false;
      // The receiver is registered before the fetch is triggered, so a completion event that
      // arrives quickly is not missed.
      startListening();

      Events.trigger("SyncService.FETCH_CONFERENCE_LINES", new JSONObject());

      // Shows whatever lines are already stored right away; the sync completion rebinds later with
      // any new rows.
      bindData();
    }

    @Override protected void onSave(Bundle outState) {
      // The receiver is removed before the state is saved, so no completion event rebinds a
      // presenter that is being saved.
      stopListening();
      super.onSave(outState);
    }

    @Override void bindData() {
      // Does nothing when no view is attached; the next call after takeView does the binding.
      if(getView() != null) {
        conferenceLineList = ConferenceLine.getList(databaseHelper, application);
        conferenceLineAdapter = new ConferenceLineAdapter(conferenceLineList);
        getView().setAdapter(conferenceLineAdapter);
        // The loading dialog appears only when nothing is stored yet and the sync has not
        // finished. For example, if the sync completes with zero lines, syncComplete is true, so
        // only the empty-list view shows.
        if (conferenceLineList.size() == 0 && !syncComplete) {
          showLoadingIfOnScreen(application.getString(R.string.conference_line_loading));
        }

        if (conferenceLineList.isEmpty()) {
          getView().setEmptyListVisibility(View.VISIBLE);
        } else {
          getView().setEmptyListVisibility(View.GONE);
        }
      }
    }

    private void startListening() {
      Events.on(application, "SyncService.SYNC_CONFERENCE_LINES_COMPLETE",
          new Events.Receiver() {
            @Override public void onReceive(JSONObject eventData) {
              // The flag is set before rebinding, so the bindData call that follows does not
              // reopen the loading dialog it has just cleared.
              syncComplete = true;
              clearDialog();
              bindDataOnUiThread();
            }
          });
    }

    private void stopListening() {
      Events.off(application, "SyncService.SYNC_CONFERENCE_LINES_COMPLETE");
    }

    public class ConferenceLineAdapter extends RecyclerView.Adapter<ConferenceLineHolder> {
      private ArrayList<ConferenceLine> conferenceLineList;

      public ConferenceLineAdapter(ArrayList<ConferenceLine> conferenceLineList) {
        // Keeps the same list reference the presenter built, so rows reflect that list until
        // bindData creates a new adapter.
        this.conferenceLineList = conferenceLineList;
      }

      @Override public ConferenceLineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches row views itself.
        View rowView =
            LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_conference_line_row,
                parent, false);
        return new ConferenceLineHolder(rowView);
      }

      @Override public void onBindViewHolder(ConferenceLineHolder holder, int position) {
        final ConferenceLine conferenceLine = conferenceLineList.get(position);
        holder.name.setText(conferenceLine.getName());
        holder.number.setText(conferenceLine.getNumber());
        holder.pin.setText(conferenceLine.getPinText(application));
        // Holders built for the dual-pane layout have no call button, so no call listener is set
        // there.
        if (holder.callButton != null) {
          holder.callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              NavActivity.call(getNavActivity(), conferenceLine.getNumber());
            }
          });
        }
        // The holder acts as its own row click listener and reads the line stored by the next
        // call. Rebinding on every bind keeps a recycled holder pointing at its current position's
        // line.
        holder.itemView.setOnClickListener(holder);
        holder.bindConferenceLine(conferenceLine);
      }

      @Override public int getItemCount() {
        return this.conferenceLineList.size();
      }
    }

    public class ConferenceLineHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      private TextView name;
      private TextView number;
      private TextView pin;
      private View callButton;
      private ConferenceLine conferenceLine;

      public ConferenceLineHolder(View itemView) {
        super(itemView);
        this.name = (TextView) itemView.findViewById(R.id.name);
        this.number = (TextView) itemView.findViewById(R.id.number);
        this.pin =  (TextView) itemView.findViewById(R.id.pin);

        // In dual-pane layouts the row's call button is never looked up, and callButton stays
        // null.
        if (application.getResources().getBoolean(R.bool.isDualPaneLayout)) {
          callButton = null;
        } else {
          callButton = itemView.findViewById(R.id.call_button);
        }
      }

      public void bindConferenceLine(ConferenceLine conferenceLine) {
        this.conferenceLine = conferenceLine;
      }

      @Override public void onClick(View view) {
        // Clicks that come before the first bind are ignored.
        if (conferenceLine != null) {
          // Flow is found through the presenter's view, and the detail screen is built from the
          // clicked line's id.
          Flow.get(getView()).set(new ConferenceLineScreen(conferenceLine.getId()));
        }
      }
    }
  }
}
