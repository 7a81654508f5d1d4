/*
 * Holds one event's code, timestamp, enabled flag and state. State and the enabled flag can be
 * changed after construction, while code and timestamp are fixed. Each constructor routes to the
 * three-argument one, and the others set state after it returns.
 */
package app.model;

public class EventParams
{
  private int code;
  private long timestamp;
  private int state;
  private boolean enabled;
  
  public EventParams(int code, int state, long timestamp, boolean enabled)
  {
    // Sets code, timestamp and enabled first, then overwrites the default state.
    this(code, timestamp, enabled);
    this.state = state;
  }
  
  public EventParams(int code, int state, String eventId, long timestamp, boolean enabled)
  {
    this(code, state, timestamp, enabled);
  }
  
  public EventParams(int code, long timestamp, boolean enabled)
  {
    this.code = code;
    this.timestamp = timestamp;
    this.enabled = enabled;
    // state stays 0 unless the four-argument constructor sets it afterwards.
    state = 0;
  }
  
  /**
   * This is 0 for objects built with the three-argument constructor until setState is called.
   */
  public int getState()
  {
    return state;
  }
  
  public int getCode()
  {
    return code;
  }
  
  public long getTimestamp()
  {
    return timestamp;
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setState(int state)
  {
    this.state = state;
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
}
