/*
 * A one-method supplier; ListValue and SingleValue call get() to fetch what they hold.
 */
package d.a.lazy;

public interface Provider<T> {
  T get();
}
