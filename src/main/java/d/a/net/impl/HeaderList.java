/*
 * Ordered header name/value pairs in two parallel arrays, recorded so the same request headers can
 * be replayed onto each new redirect connection. add appends, set overwrites the last
 * case-insensitive match or appends, and applyTo copies every pair in insertion order. Of several
 * pairs under one name, the last applied one stays, since setRequestProperty replaces earlier
 * values.
 */
package d.a.net.impl;

import java.net.HttpURLConnection;

class HeaderList
{
  private String[] names;
  private String[] values;
  private int size;

  public HeaderList()
  {
    grow();
  }

  /**
   * Adds four slots when full, e.g. a full length of 4 becomes 8; the constructor's first call
   * sizes both arrays to 4.
   */
  private void grow() {
    if ((this.names == null) || (this.size >= this.names.length)) {
      String[] newNames = new String[this.size + 4];
      String[] newValues = new String[this.size + 4];
      if (this.names != null) {
        System.arraycopy(this.names, 0, newNames, 0, this.size);
      }
      if (this.values != null) {
        System.arraycopy(this.values, 0, newValues, 0, this.size);
      }
      this.names = newNames;
      this.values = newValues;
    }
  }

  public synchronized void add(String name, String value) {
    grow();
    this.names[this.size] = name;
    this.values[this.size] = value;
    this.size += 1;
  }

  public synchronized void set(String name, String value) {
    for (int i = this.size; --i >= 0; ) {
      if (name.equalsIgnoreCase(this.names[i])) {
        this.values[i] = value;
        return;
      }
    }
    add(name, value);
  }

  public synchronized void applyTo(HttpURLConnection connection) {
    for (int i = 0; i < this.size; i++)
      connection.setRequestProperty(this.names[i], this.values[i]);
  }
}
