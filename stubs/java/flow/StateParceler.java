// Stand-in for Flow 0.12's StateParceler: turns history entries into Parcelables and back, so
// FlowDelegate can keep the history in the saved instance state.
package flow;

import android.os.Parcelable;

public interface StateParceler {
  Parcelable wrap(Object instance);

  Object unwrap(Parcelable parcelable);
}
