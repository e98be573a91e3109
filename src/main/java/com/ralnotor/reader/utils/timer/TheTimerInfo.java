package com.ralnotor.reader.utils.timer;

/**
 * Simple structure for passing around information about a single listener
 * registered with TheTimer.
 */
public class TheTimerInfo 
{
  /**
   * Reference point in time.
   */
  private long referenceTime;
  
  /**
   * time interval (in milliseconds) between time ticks.
   */
  private long interval;
  
  /**
   * Number of remaining callbacks.
   * -1, means that counter is not used by this listener.
   * 0, means the counter is expired
   */
  private int counter;
  
  /**
   * Instance of TheTimerListener that will be called when interval expires.
   */
  private final TheTimerListener listener;
  
  
  /**
   * Creates instance of holder...
   * @param listener the listener to notify when the time has come
   *            (every interval millisecond)
   * @param interval the interval in millisecond when the time must come.
   */
  TheTimerInfo(TheTimerListener listener, long interval)
  {
    this(listener, interval, -1, -1);
  }
  
  
  /**
   * Creates instance of holder...
   * @param listener the listener to notify when the time has come
   *            (every interval millisecond)
   * @param interval the interval in millisecond when the time must come.
   * @param counter - the number of intervals that this listener to be called back.
   * 
   */
  TheTimerInfo(TheTimerListener listener, long interval, int counter)
  {
    this (listener, interval, counter, -1);
  }
  
  /**
   * Creates instance of holder...
   * @param listener the listener to notify when the time has come
   *            (every interval millisecond)
   * @param interval the interval in millisecond when the time must come.
   * @param counter - the number of intervals that this listener to be called back.
   * @param startingPoint - the reference time to count the interval from;
   *                 a negative value means now.
   */
  TheTimerInfo(TheTimerListener listener, long interval, int counter, long startingPoint)
  {
    this.listener = 
      listener;
    this.interval = 
      interval;
    this.counter = 
      counter;
    
    // check if we must start now
    if(startingPoint < 0)
    {
      referenceTime = 
        System.currentTimeMillis();
    }
    else
    {
      referenceTime = 
        startingPoint;
    }
  }
  
  
  /**
   * Called from TheTimer every 100 ms; it fires once the interval has passed since the last
   * firing. For example, an interval of 250 fires at the third poll, about 300 ms.
   */
  void tick()
  {
    long currTime = 
      System.currentTimeMillis();
    
    if(currTime - referenceTime >= interval)
    {
      // A counter of -1 is left unchanged, so the listener never expires; a positive counter
      // reaches 0 after that many callbacks.
      if(counter > 0)
        counter--;
      // Measures from the actual firing time, so polling delay builds up rather than being caught
      // up.
      referenceTime = 
        currTime;
      listener.theTimeHasCome(this);
      
      // Unregistering after the callback lets the listener see a counter of 0 on its final call.
      if(counter == 0)
      {
        TheTimer.getInstance().unregisterListener(listener);
      }
    }
  }


  public long getReferenceTime() {
    return referenceTime;
  }


  public void setReferenceTime(long referenceTime) {
    this.referenceTime = referenceTime;
  }


  public long getInterval() {
    return interval;
  }


  public void setInterval(long interval) {
    this.interval = interval;
  }


  public int getCounter() {
    return counter;
  }


  public void setCounter(int counter) {
    this.counter = counter;
  }


  TheTimerListener getListener() {
    return listener;
  }
  
  
}
