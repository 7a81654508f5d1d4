package app.model;

/**
 * Key and value are set once in the constructor and never change.
 */
public class KeyValue
{
  private String key;
  private Object value;
  
  public KeyValue(int paramInt, String paramString, Object paramObject)
  {
    key = paramString;
    value = paramObject;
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
