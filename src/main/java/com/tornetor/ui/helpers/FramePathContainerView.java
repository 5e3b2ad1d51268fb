package com.tornetor.ui.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import flow.Flow;
import flow.path.Path;
import flow.path.PathContainerView;

import mortar.MortarScope;

/**
 * Shows the top of the history as its only child: the path's @Layout inflated in a child Mortar
 * scope that holds the path's own Dagger component, built from the component of this view's
 * context. A path equal to the one shown keeps its view.
 */
public class FramePathContainerView extends FrameLayout
    implements PathContainerView, HandlesBack, HandlesActivityResults {
  private Path shownPath;
  private MortarScope shownScope;
  /** The shown screen's state was saved, so its presenter stopped in onSave. */
  private boolean saved;

  public FramePathContainerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void dispatch(Flow.Traversal traversal, Flow.TraversalCallback callback) {
    show((Path) traversal.destination.top());
    callback.onTraversalCompleted();
  }

  /** Called once the activity saved its state, with the screens' presenters. */
  public void onStateSaved() {
    saved = true;
  }

  /** A screen shown again after its state was saved is attached anew, so its presenter loads. */
  public void show(Path path) {
    boolean reload = saved;
    saved = false;
    if (path.equals(shownPath) && getCurrentChild() != null) {
      if (reload) {
        View child = getCurrentChild();
        removeView(child);
        addView(child);
      }
      return;
    }
    removeAllViews();
    if (shownScope != null) {
      shownScope.destroy();
    }

    // A scope of the same name is left by this container's view before a configuration change.
    MortarScope parentScope = MortarScope.getScope(getContext());
    String scopeName = getId() + ":" + path.getClass().getName();
    MortarScope stale = parentScope.findChild(scopeName);
    if (stale != null) {
      stale.destroy();
    }

    MortarScope.Builder builder = parentScope.buildChild();
    if (path instanceof ScreenComponentFactory) {
      Object parentComponent = DaggerService.getDaggerComponent(getContext());
      @SuppressWarnings("unchecked")
      Object component = ((ScreenComponentFactory<Object>) path).createComponent(parentComponent);
      builder.withService(DaggerService.SERVICE_NAME, component);
    }
    shownScope = builder.build(scopeName);
    shownPath = path;

    int layout = path.getClass().getAnnotation(Layout.class).value();
    Context screenContext = shownScope.createContext(getContext());
    addView(LayoutInflater.from(screenContext).inflate(layout, this, false));
  }

  public View getCurrentChild() {
    return getChildCount() > 0 ? getChildAt(0) : null;
  }

  @Override
  public boolean onBackPressed() {
    View child = getCurrentChild();
    return child instanceof HandlesBack && ((HandlesBack) child).onBackPressed();
  }

  @Override
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    View child = getCurrentChild();
    return child instanceof HandlesActivityResults
        && ((HandlesActivityResults) child).handleActivityResult(requestCode, resultCode, data);
  }
}
