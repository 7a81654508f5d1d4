package app.model;

public class EventParams
{
  private int state;
  private long timestamp;
  private int code;
  private boolean enabled;
  
  public EventParams(int paramInt1, int paramInt2, long paramLong, boolean paramBoolean)
  {
    // Sets state, timestamp and enabled first, then overwrites the default code.
    this(paramInt1, paramLong, paramBoolean);
    code = paramInt2;
  }
  
  public EventParams(int paramInt1, int paramInt2, String paramString, long paramLong, boolean paramBoolean)
  {
    this(paramInt1, paramInt2, paramLong, paramBoolean);
  }
  
  public EventParams(int paramInt, long paramLong, boolean paramBoolean)
  {
    state = paramInt;
    timestamp = paramLong;
    enabled = paramBoolean;
    // code stays 0 unless the four-argument constructor sets it afterwards.
    code = 0;
  }
  
  public int getState()
  {
    return code;
  }
  
  public int getCode()
  {
    return state;
  }
  
  public long getTimestamp()
  {
    return timestamp;
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setState(int paramInt)
  {
    code = paramInt;
  }
  
  public void setEnabled(boolean paramBoolean)
  {
    enabled = paramBoolean;
  }
}
