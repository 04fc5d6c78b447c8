package e.b.a.k.cache;

/**
 * Functional description: Storage interface
 */
public interface EventStorage<T> {
}
