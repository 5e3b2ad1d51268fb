// Stand-in for Flow 0.12's History (the served Flow versions have another API): an immutable
// stack of paths, top last pushed. Written from the app's callers only.
package flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class History {
  private final List<Object> entries;

  History(List<Object> entries) {
    this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
  }

  public static History single(Object path) {
    return new History(Collections.singletonList(path));
  }

  public Object top() {
    return entries.get(entries.size() - 1);
  }

  public int size() {
    return entries.size();
  }

  /** Bottom first. */
  List<Object> entries() {
    return entries;
  }

  /** Pops back to an entry equal to path if there is one, else pushes path. */
  History withTop(Object path) {
    List<Object> next = new ArrayList<>(entries);
    int index = next.indexOf(path);
    if (index >= 0) {
      next.subList(index + 1, next.size()).clear();
    } else {
      next.add(path);
    }
    return new History(next);
  }

  History pop() {
    return new History(entries.subList(0, entries.size() - 1));
  }
}
