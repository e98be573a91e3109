/*
 * Runs one shared java.util.Timer that wakes every 100 ms and asks each registered TheTimerInfo
 * whether its interval has elapsed, letting that info call its listener. Registering, removing and
 * ticking all lock the same static object, and ticks run on the timer's own thread, so listener
 * callbacks arrive there.
 */
package com.ralnotor.reader.utils.timer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TheTimer extends Timer
{
  private static final Object sync = new Object();
  
  private static TheTimer instance = 
    null;
  
  /**
   * Array list of all TheTimerInfo's registered so far.
   */
  private final ArrayList<TheTimerInfo> listeners = 
    new ArrayList<TheTimerInfo>();
  

  private TheTimer()
  {
   
    // Intervals are checked only at these 100 ms ticks, so a 250 ms listener fires on the first
    // tick at least 250 ms past its reference time, about 300 ms.
    schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          tick();
        }
      }, 100, 100);
  }
  
  
  public static synchronized TheTimer getInstance()
  {
    if(instance == null)
    {
      instance = 
        new TheTimer();
    }
    return instance;
  }
  
  
  private void tick()
  {
    synchronized(sync)
    {
      // iterate over a copy, listeners may unregister while being ticked
      ArrayList<TheTimerInfo> current = 
        new ArrayList<TheTimerInfo>(listeners);
      int size = 
        current.size();
      for(int i = 0; i < size; i++)
      {
        TheTimerInfo info = 
          current.get(i);
        info.tick();
      }
    }
  }
  
  
  /**
   * The info counts from now and has no counter, so it keeps firing until unregistered.
   */
  public void registerListener(TheTimerListener listener, long millis)
  {
    TheTimerInfo info = 
      new TheTimerInfo(listener, millis);
    synchronized(sync)
    {
      listeners.add(info);
    }
  }
  
  
  /**
   * Matches by identity and removes only the first entry for that listener.
   */
  public void unregisterListener(TheTimerListener listener)
  {
    synchronized(sync)
    {
      int size = 
        listeners.size();
      for(int i = 0; i < size; i++)
      {
        TheTimerInfo info = 
          listeners.get(i);
        if(info.getListener() == listener)
        {
          listeners.remove(i);
          break;
        }
      }
    }
  }
  
  
  
}
