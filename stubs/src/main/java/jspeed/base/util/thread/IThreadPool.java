// Stand-in for the jspeed framework's IThreadPool: only used as a field type, so it has no members (no published source used).
package jspeed.base.util.thread;

public interface IThreadPool {
}
