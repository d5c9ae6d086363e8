/*
 * Queue contract for untyped elements: offer, poll, emptiness check, clear.
 */
package unnamed;

public interface SimpleQueue {
    boolean offer(Object e);

    Object poll();

    boolean isEmpty();

    void clear();
}
