/*
 * Name predicate: an implementation returns true for each file name it accepts.
 */
package app.stats;

public abstract interface Filter
{
  public abstract boolean accept(String name);
}
