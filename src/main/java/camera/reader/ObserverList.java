/*
 * Keeps observers in a HashSet behind a read-write lock and lets a subclass define delivery. add,
 * remove and clear take the write lock; notifyObservers takes the read lock and calls
 * notifyObserver for each entry.
 */
package camera.reader;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Threadsafe list of observers.
 *
 * @param <T> - type of observer
 */
public abstract class ObserverList<T> {

  public ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  public HashSet<T> observers;
  /**
   * When true, notifyObservers returns at once, while add and remove still work.
   */
  public volatile boolean closed = false;

  public ObserverList() {
    this.observers = new HashSet<T>();
  }

  public void add(T o) {
    // Nulls are ignored; the set holds each observer once, so adding it twice still gives one
    // notification.
    if (o == null) return;

    lock.writeLock().lock();
    observers.add(o);
    lock.writeLock().unlock();
  }

  public void notifyObservers(Object o) {
    if (closed) return;

    // An observer calling add or remove from inside notifyObserver would block, because the read
    // lock cannot be upgraded to the write lock.
    lock.readLock().lock();

    for (T t : observers) {
      notifyObserver(t, o);
    }

    lock.readLock().unlock();
  }

  public void remove(T o) {
    if (o == null) return;

    lock.writeLock().lock();
    if (!observers.isEmpty()) {
      observers.remove(o);
    }
    lock.writeLock().unlock();
  }

  public void clear(){
    lock.writeLock().lock();
    observers.clear();
    lock.writeLock().unlock();
  }

  public abstract void notifyObserver(T t, Object o);
}
