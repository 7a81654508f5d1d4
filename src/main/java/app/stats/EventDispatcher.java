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

/**
 * Buffers statistic events in memory and hands batches to FileCacheWriter after a delay, when the
 * count limit is reached, or when a flush is requested.
 */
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
    // The main looper runs every handler message, so all cache access happens on the main thread.
    handler = new DispatchHandler(this, Looper.getMainLooper());
  }
  
  private void dispatchMessage(Message paramMessage, boolean paramBoolean)
  {
    int i = paramMessage.arg1;
    int j = paramMessage.arg2;
    StatEvent localStatEvent = (StatEvent)paramMessage.obj;
    cache.add(i, j, localStatEvent);
    scheduleDispatch(paramBoolean);
  }
  
  private void saveEvents(boolean paramBoolean)
  {
    Logger.info("EventStatisticDispatcher", " handleSaveEvent forceUpload: " + paramBoolean);
    if (cache.size() > 0)
    {
      // Copy before clearing, so the batch handed to the writer is unaffected by clear() and later
      // adds.
      Collection localList = new ArrayList(cache.getAll());
      cache.clear();
      Logger.info("EventStatisticDispatcher", "save memory data, after clean size = " + localList.size());
      writer.enqueue(localList, paramBoolean);
    }
    else if (paramBoolean)
    {
      // With nothing cached, a forced save still enqueues a null batch so the writer can upload
      // what is already on disk.
      writer.enqueue(null, true);
    }
  }
  
  private void scheduleDispatch(boolean paramBoolean)
  {
    // A forced event or a full cache cancels any pending delayed save and saves at once.
    if ((paramBoolean) || (cache.size() >= config.getMaxCount()))
    {
      handler.removeMessages(5003);
      Message localMessage2 = handler.obtainMessage(5003);
      localMessage2.arg1 = paramBoolean ? 1 : 0;
      handler.sendMessage(localMessage2);
      return;
    }
    // Only one delayed save is pending at a time, so later events don't push it back. For example,
    // with a 30000 ms interval, events at 0 s and 10 s are both saved at 30 s.
    if (!handler.hasMessages(5003))
    {
      Message localMessage1 = handler.obtainMessage(5003);
      localMessage1.arg1 = 0;
      handler.sendMessageDelayed(localMessage1, config.getIntervalMillis());
    }
  }
  
  public void flush()
  {
    Message localMessage = handler.obtainMessage(5003);
    localMessage.arg1 = 1;
    // Removing pending 5003 first turns a waiting delayed save into an immediate forced one.
    handler.removeMessages(5003);
    handler.sendMessage(localMessage);
  }
  
  private static class DispatchHandler
    extends Handler
  {
    /**
     * A weak reference lets the dispatcher be collected while messages are queued; those messages
     * are then dropped.
     */
    private WeakReference<EventDispatcher> dispatcher;
    
    private DispatchHandler(EventDispatcher paramEventDispatcher, Looper paramLooper)
    {
      super(paramLooper);
      dispatcher = new WeakReference<>(paramEventDispatcher);
    }
    
    // 5001: cache event, 5002: cache event and save at once, 5003: save cached events (arg1 == 1 forces upload)
    @Override
    public void handleMessage(Message paramMessage)
    {
      Logger.info("EventStatisticDispatcher", "event dispatch, message = " + paramMessage.what);
      EventDispatcher localEventDispatcher = dispatcher.get();
      if (localEventDispatcher == null) {
        return;
      }
      switch (paramMessage.what)
      {
      case 5001: 
        localEventDispatcher.dispatchMessage(paramMessage, false);
        return;
      case 5002: 
        localEventDispatcher.dispatchMessage(paramMessage, true);
        return;
      case 5003: 
        localEventDispatcher.saveEvents(paramMessage.arg1 == 1);
        return;
      default: 
        super.handleMessage(paramMessage);
        return;
      }
    }
  }
}
