package com.tornetor.ui.helpers;

import com.tornetor.ui.Paths;

/** A master list that marks the row of the path shown beside it in the detail pane. */
public interface IsMasterView {
  void updateSelection(Paths.MasterDetailPath path);
}
