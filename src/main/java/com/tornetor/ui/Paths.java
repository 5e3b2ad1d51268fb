/*
 * Defines the Flow navigation paths for a master/detail UI. MasterDetailPath makes every screen
 * supply a title and the master screen it sits under, and by default a path counts as a master
 * when it equals a freshly built master. The id-carrying paths compare by concrete class plus id,
 * so two screens of one type for one record are the same path, and @Expose marks the id for Gson
 * serialization. KeypadPath picks its master from the isDualPaneLayout resource, and NoDetails is
 * an empty path bound to the no_details layout.
 */
package com.tornetor.ui;

import com.google.gson.annotations.Expose;
import com.tornetor.Application;
import com.tornetor.R;
import com.tornetor.ui.helpers.Layout;

import flow.path.Path;

public class Paths {

  /**
   * The private constructor keeps the class a pure namespace for its nested types.
   */
  private Paths() { }

  /**
   * Base for screens about a single conference line. Its master is always the conference line
   * list.
   */
  public abstract static class ConferenceLinePath extends MasterDetailPath {

    @Expose
    public final String conferenceLineId;

    protected ConferenceLinePath(String conferenceLineId) {
      this.conferenceLineId = conferenceLineId;
    }

    @Override
    public MasterDetailPath getMaster() {
      return new ConferenceLineListScreen();
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      // Uses getClass rather than instanceof, so two different concrete subclasses holding the
      // same id are never equal.
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      ConferenceLinePath that = (ConferenceLinePath)obj;
      return conferenceLineId.equals(that.conferenceLineId);
    }

    @Override
    public int hashCode() {
      // A null id hashes to -1. Otherwise the String hash is used, so paths that are equal by id
      // also hash alike.
      return (conferenceLineId != null) ? conferenceLineId.hashCode(): -1;
    }

    @Override
    public String toString() {
      // The concrete class name is joined to the id with no separator.
      return getClass().getName() + conferenceLineId;
    }
  }

  /**
   * Same equality and hashing scheme as ConferenceLinePath, keyed on groupId, with the group list
   * as master.
   */
  public abstract static class GroupPath extends MasterDetailPath {

    @Expose
    public final String groupId;

    protected GroupPath(String groupId) {
      this.groupId = groupId;
    }

    @Override
    public MasterDetailPath getMaster() {
      return new GroupListScreen();
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      GroupPath that = (GroupPath)obj;
      return groupId.equals(that.groupId);
    }

    @Override
    public int hashCode() {
      return (groupId != null) ? groupId.hashCode(): -1;
    }

    @Override
    public String toString() {
      return getClass().getName() + groupId;
    }
  }

  /**
   * Keypad-related paths whose master depends on the layout: the speed dial list in dual-pane
   * mode, otherwise a keypad with an empty number.
   */
  public abstract static class KeypadPath extends MasterDetailPath {

    @Override
    public MasterDetailPath getMaster() {
      // The resource flag is read on every call, so the answer follows the current configuration,
      // for example after a rotation that changes the pane count.
      if (Application.getContext().getResources().getBoolean(R.bool.isDualPaneLayout)) {
        return new SpeedDialScreen();
      }
      return new KeypadScreen("");
    }

    /**
     * Replaces the default equals-based test with a type check, so in dual-pane mode only
     * SpeedDialScreen counts as master, and otherwise only KeypadScreen does.
     */
    @Override
    public boolean isMaster() {
      if (Application.getContext().getResources().getBoolean(R.bool.isDualPaneLayout)) {
        return this instanceof SpeedDialScreen;
      }
      return this instanceof KeypadScreen;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      // The class check has already passed, so both sides are SpeedDialScreen here, and every
      // speed dial path is equal to every other one.
      if (obj instanceof SpeedDialScreen) {
        return true;
      }
      // Any other keypad path is equal only when its toString text matches.
      return toString().equals(obj.toString());
    }
  }

  /**
   * Same id-based scheme for a single contact, with the contact list as master.
   */
  public abstract static class ContactPath extends MasterDetailPath {

    @Expose
    public final String contactId;

    protected ContactPath(String contactId) {
      this.contactId = contactId;
    }

    @Override
    public MasterDetailPath getMaster() {
      return new ContactListScreen();
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      ContactPath that = (ContactPath)obj;
      return contactId.equals(that.contactId);
    }

    @Override
    public int hashCode() {
      return (contactId != null) ? contactId.hashCode(): -1;
    }

    @Override
    public String toString() {
      return getClass().getName() + contactId;
    }
  }

  /**
   * Same scheme for a message thread, with the inbox as master.
   */
  public abstract static class ThreadPath extends MasterDetailPath {

    /**
     * Unlike the other ids this one is not final, and equals and hashCode both read it.
     */
    @Expose
    public String threadId;

    protected ThreadPath(String threadId) {
      this.threadId = threadId;
    }

    @Override
    public MasterDetailPath getMaster() {
      return new InboxScreen();
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      ThreadPath that = (ThreadPath) obj;
      return threadId.equals(that.threadId);
    }

    @Override
    public int hashCode() {
      return (threadId != null) ? threadId.hashCode() : -1;
    }

    @Override
    public String toString() {
      return getClass().getName() + threadId;
    }
  }

  /**
   * Common base for every master/detail screen: a title plus the master screen it belongs under.
   */
  public abstract static class MasterDetailPath extends Path {

    public abstract String getTitle();

    public abstract MasterDetailPath getMaster();

    /**
     * Builds a new master and compares it with equals, so the result relies on the subclass
     * equality rules.
     */
    public boolean isMaster() {
      return equals(getMaster());
    }
  }

  /**
   * A blank path bound to the no_details layout.
   */
  @Layout(R.layout.no_details)
  public static class NoDetails extends Path {

  }
}
