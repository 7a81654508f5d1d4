/*
 * Supplies a service instance; ServiceRegistry stores these and SingletonService builds its
 * instance once.
 */
package d.a.service;

public interface ServiceProvider<T>
{
  T getService();
}
