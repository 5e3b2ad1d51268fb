// Stand-in for flow-path's PathContainerView: a view that shows the top of the history it is
// dispatched.
package flow.path;

import android.content.Context;

import flow.Flow;

public interface PathContainerView {
  Context getContext();

  void dispatch(Flow.Traversal traversal, Flow.TraversalCallback callback);
}
