/*
 * Immutable pair of a string key and an arbitrary value object.
 */
package app.model;

public class KeyValue
{
  private String key;
  private Object value;
  
  public KeyValue(int expId, String key, Object value)
  {
    this.key = key;
    this.value = value;
  }
  
  public String getKey()
  {
    return key;
  }
  
  public Object getValue()
  {
    return value;
  }
}
