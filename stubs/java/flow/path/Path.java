// Stand-in for flow-path's Path: the base class of every screen kept in a Flow history.
package flow.path;

public abstract class Path {
}
