// Stand-in for Flow 0.12's Flow (the served Flow versions have another API), written from the
// app's callers: holds the History and hands each change to the Dispatcher as a Traversal, and
// the current History to each Dispatcher set (on every resume). Changes made while a traversal
// runs, or while no dispatcher is set, wait their turn.
package flow;

import android.content.Context;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Flow {
  static final String SERVICE_NAME = Flow.class.getName();

  public enum Direction { FORWARD, BACKWARD, REPLACE }

  public interface Dispatcher {
    void dispatch(Traversal traversal, TraversalCallback callback);
  }

  public interface TraversalCallback {
    void onTraversalCompleted();
  }

  public static final class Traversal {
    /** Null on the first traversal. */
    public final History origin;
    public final History destination;
    public final Direction direction;

    Traversal(History origin, History destination, Direction direction) {
      this.origin = origin;
      this.destination = destination;
      this.direction = direction;
    }
  }

  public static Flow get(View view) {
    return get(view.getContext());
  }

  public static Flow get(Context context) {
    return (Flow) context.getSystemService(SERVICE_NAME);
  }

  private History history;
  /** The history last handed to a dispatcher; null until the first traversal. */
  private History dispatched;
  private Dispatcher dispatcher;
  private boolean traversing;
  private final Deque<History> pending = new ArrayDeque<>();

  Flow(History history) {
    this.history = history;
  }

  public History getHistory() {
    return history;
  }

  /** Goes to path, popping back to an equal entry already in the history. */
  public void set(Object path) {
    move(history.withTop(path));
  }

  /** Returns false when there is nothing to go back to. */
  public boolean goBack() {
    if (history.size() <= 1) {
      return false;
    }
    move(history.pop());
    return true;
  }

  private void move(History next) {
    history = next;
    pending.add(next);
    drain();
  }

  /** Each new dispatcher is handed the current history, unless a change is already waiting. */
  void setDispatcher(Dispatcher dispatcher) {
    this.dispatcher = dispatcher;
    if (pending.isEmpty()) {
      pending.add(history);
    }
    drain();
  }

  void removeDispatcher(Dispatcher dispatcher) {
    if (this.dispatcher == dispatcher) {
      this.dispatcher = null;
    }
  }

  private void drain() {
    if (traversing || dispatcher == null || pending.isEmpty()) {
      return;
    }
    final History destination = pending.poll();
    Direction direction = dispatched == null ? Direction.REPLACE
        : destination.size() < dispatched.size() ? Direction.BACKWARD
        : destination.size() > dispatched.size() ? Direction.FORWARD : Direction.REPLACE;
    Traversal traversal = new Traversal(dispatched, destination, direction);
    traversing = true;
    dispatcher.dispatch(traversal, new TraversalCallback() {
      @Override public void onTraversalCompleted() {
        dispatched = destination;
        traversing = false;
        drain();
      }
    });
  }
}
