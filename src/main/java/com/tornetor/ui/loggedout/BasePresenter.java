package com.tornetor.ui.loggedout;

import android.view.View;

import com.tornetor.Application;
import com.tornetor.R;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.ui.BaseFlowActivity;

import flow.Flow;
import flow.path.Path;
import flow.path.PathContainerView;

import mortar.ViewPresenter;

/**
 * Presenter base of the logged-out screens. Subclasses set the three fields in their constructors.
 * Every helper does nothing while no view is attached, as happens when a network callback comes
 * back after the screen has gone.
 */
public abstract class BasePresenter<V extends View> extends ViewPresenter<V> {
  Application application;
  TorneTorApiService torneTorApiService;
  UserSession userSession;

  /** The activity hosting the container the view sits in. */
  BaseFlowActivity getActivity() {
    return (BaseFlowActivity) ((PathContainerView) getView().getParent()).getContext();
  }

  void showLoading(boolean loading) {
    if (getView() == null) {
      return;
    }
    if (loading) {
      getActivity().showLoading(application.getString(R.string.loading));
    } else {
      getActivity().clearDialog();
    }
  }

  void showError(String message) {
    if (getView() instanceof BaseView) {
      ((BaseView) getView()).showError(message);
    }
  }

  void goToScreen(Path path) {
    if (getView() != null) {
      Flow.get(getView()).set(path);
    }
  }
}
