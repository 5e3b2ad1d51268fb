// Stand-in for Flow 0.12's FlowDelegate, written from the app's callers: ties a Flow to an
// activity's lifecycle, keeps its history across configuration changes and in the saved state,
// and serves it through getSystemService so Flow.get(context) finds it.
package flow;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class FlowDelegate {
  private static final String HISTORY_KEY = FlowDelegate.class.getName() + ".history";

  /** What an activity hands to its next instance across a configuration change. */
  public static final class NonConfigurationInstance {
    final Flow flow;

    NonConfigurationInstance(Flow flow) {
      this.flow = flow;
    }
  }

  private final Flow flow;
  private final StateParceler parceler;
  private final Flow.Dispatcher dispatcher;

  private FlowDelegate(Flow flow, StateParceler parceler, Flow.Dispatcher dispatcher) {
    this.flow = flow;
    this.parceler = parceler;
    this.dispatcher = dispatcher;
  }

  /**
   * The history comes from the retained instance, else the saved state, else defaultHistory. The
   * intent carries nothing this app reads.
   */
  public static FlowDelegate onCreate(NonConfigurationInstance nonConfig, Intent intent,
      Bundle savedInstanceState, StateParceler parceler, History defaultHistory,
      Flow.Dispatcher dispatcher) {
    Flow flow;
    if (nonConfig != null) {
      flow = nonConfig.flow;
    } else {
      History history = defaultHistory;
      ArrayList<Parcelable> saved = savedInstanceState == null ? null
          : savedInstanceState.getParcelableArrayList(HISTORY_KEY);
      if (saved != null && !saved.isEmpty()) {
        List<Object> entries = new ArrayList<>();
        for (Parcelable parcelable : saved) {
          entries.add(parceler.unwrap(parcelable));
        }
        history = new History(entries);
      }
      flow = new Flow(history);
    }
    return new FlowDelegate(flow, parceler, dispatcher);
  }

  public void onResume() {
    flow.setDispatcher(dispatcher);
  }

  public void onPause() {
    flow.removeDispatcher(dispatcher);
  }

  public NonConfigurationInstance onRetainNonConfigurationInstance() {
    return new NonConfigurationInstance(flow);
  }

  public boolean onBackPressed() {
    return flow.goBack();
  }

  public void onSaveInstanceState(Bundle outState) {
    ArrayList<Parcelable> saved = new ArrayList<>();
    for (Object entry : flow.getHistory().entries()) {
      saved.add(parceler.wrap(entry));
    }
    outState.putParcelableArrayList(HISTORY_KEY, saved);
  }

  /** Returns the Flow for Flow.get, null for any other name. */
  public Object getSystemService(String name) {
    return Flow.SERVICE_NAME.equals(name) ? flow : null;
  }
}
