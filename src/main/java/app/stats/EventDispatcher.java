/*
 * Batches statistic events in a memory cache and hands them in groups to a FileCacheWriter, with
 * all work serialised through a handler on the main looper. Message 5003 triggers a save. It is
 * sent at once when an upload is forced or the cache reaches the configured maximum count.
 * Otherwise a single save is posted after the configured interval. A save copies and clears the
 * cache, then queues the batch for writing to file.
 */
package app.stats;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.config.ExperimentStatisticPoster;
import app.config.SwitchConfig;
import app.stats.cache.EventCache;
import app.stats.cache.MemoryEventCache;
import app.stats.cache.StatEvent;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class EventDispatcher
{
  private final DispatchHandler handler;
  private SwitchConfig config;
  private EventCache cache;
  private final FileCacheWriter writer;
  
  public EventDispatcher(Context context, ExperimentStatisticPoster poster, SwitchConfig config)
  {
    this.config = config;
    cache = new MemoryEventCache();
    writer = new FileCacheWriter(context, poster);
    handler = new DispatchHandler(this, Looper.getMainLooper());
  }
  
  private void dispatchMessage(Message message, boolean forceUpload)
  {
    // arg1 and arg2 carry the event type and id, and obj carries the event itself, as set by
    // whoever sent the 5001 or 5002 message.
    int eventType = message.arg1;
    int eventId = message.arg2;
    StatEvent event = (StatEvent)message.obj;
    cache.add(eventType, eventId, event);
    scheduleDispatch(forceUpload);
  }
  
  private void saveEvents(boolean forceUpload)
  {
    Logger.info("EventStatisticDispatcher", " handleSaveEvent forceUpload: " + forceUpload);
    if (cache.size() > 0)
    {
      // The cached events are copied into a new list before clear(), so the batch given to the
      // writer stays intact after the cache is emptied.
      Collection events = new ArrayList(cache.getAll());
      cache.clear();
      Logger.info("EventStatisticDispatcher", "save memory data, after clean size = " + events.size());
      writer.enqueue(events, forceUpload);
    }
    else if (forceUpload)
    {
      // With nothing cached, a forced save still queues a null batch, so the writer can roll and
      // upload a file that already holds earlier data.
      writer.enqueue(null, true);
    }
  }
  
  private void scheduleDispatch(boolean forceUpload)
  {
    // For example, if getMaxCount() returns 50, adding the 50th event replaces any pending delayed
    // save with an immediate one.
    if ((forceUpload) || (cache.size() >= config.getMaxCount()))
    {
      handler.removeMessages(5003);
      Message message = handler.obtainMessage(5003);
      message.arg1 = forceUpload ? 1 : 0;
      handler.sendMessage(message);
      return;
    }
    // A delayed save is posted only when none is pending, so a steady stream of events does not
    // keep pushing the interval back.
    if (!handler.hasMessages(5003))
    {
      Message message = handler.obtainMessage(5003);
      message.arg1 = 0;
      handler.sendMessageDelayed(message, config.getIntervalMillis());
    }
  }
  
  public void flush()
  {
    Message message = handler.obtainMessage(5003);
    message.arg1 = 1;
    // Removing pending saves first leaves only this forced one in the queue. The message obtained
    // above is not queued yet, so removeMessages does not affect it.
    handler.removeMessages(5003);
    handler.sendMessage(message);
  }
  
  private static class DispatchHandler
    extends Handler
  {
    /**
     * The handler holds the dispatcher weakly, so queued messages do not keep it alive and are
     * dropped once it has been collected.
     */
    private WeakReference<EventDispatcher> dispatcher;
    
    private DispatchHandler(EventDispatcher dispatcher, Looper looper)
    {
      super(looper);
      this.dispatcher = new WeakReference<>(dispatcher);
    }
    
    // 5001: cache event, 5002: cache event and save at once, 5003: save cached events (arg1 == 1 forces upload)
    @Override
    public void handleMessage(Message message)
    {
      Logger.info("EventStatisticDispatcher", "event dispatch, message = " + message.what);
      EventDispatcher dispatcher = this.dispatcher.get();
      if (dispatcher == null) {
        return;
      }
      switch (message.what)
      {
      case 5001: 
        dispatcher.dispatchMessage(message, false);
        return;
      case 5002: 
        dispatcher.dispatchMessage(message, true);
        return;
      case 5003: 
        dispatcher.saveEvents(message.arg1 == 1);
        return;
      default: 
        super.handleMessage(message);
        return;
      }
    }
  }
}
