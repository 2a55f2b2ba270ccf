package com.talvevel.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores stream events, collecting them together by event name
 * and by partition key value.
 * Events are updated with mark() calls.
 * Also tracks episodes: timespans between a start event and a stop event.
 */
public class StreamEventMgr {
  final static private Logger tracer         = Logger.getLogger("com.talvevel.tools.StreamEventMgr");
  final private boolean       traceFine      = tracer.isLoggable(Level.FINE);
  final private boolean       traceFiner     = tracer.isLoggable(Level.FINER);
  final private boolean       traceFinest    = tracer.isLoggable(Level.FINEST);

  /**
   * EventListener is notified when an event item it listens to is triggered.
   */
  public interface EventListener {
    void onEvent(EventItem event);
  }

  /**
   * EventItem stores the state for a single event, indexed by its name (event label) and key (partkey).
   */
  private static class EventItem {
    /**
     * An item counts rising edges of its mark condition. Items, their vars and their listeners are
     * never removed, so they last as long as the manager.
     */
    final EventFamily                family; 
    final String                     partkey;
    private int                      count        = 0;
    private boolean                  triggered    = false;
    private boolean                  prevCond     = false;
    private Map<String,VarBinding>   vars;
    private List<EventListener>      listeners;
    
    /**
     * VarBinding -- a named value attached to an event item; it can be set once after each trigger
     */
    public static class VarBinding {
      private final EventItem      owner;
      private final String         var;
      private Object               val;
      private boolean              changeable;
      public VarBinding(EventItem owner, String var) {
        this.owner  = owner;
        this.var    = var;
        val         = null;
        // A binding created while its owner is triggered can be set on that same tick. Otherwise
        // it waits for the next trigger's unfreeze().
        changeable  = owner.isTriggered();
        tracer.log(Level.FINEST, "new var {0}", this);
      }
      
      public String toString() {
        StringBuilder sb = new StringBuilder("var ");
        sb.append(var).append(" = ").append(val).append(" in ").append(owner);
        if (changeable) {
          sb.append(" *");
        }
        return sb.toString();
      }

      public Object value() {
        return val;
      }
    
      public boolean canSet() {
        tracer.log(Level.FINEST, "call canSet() on {0}", this);
        return changeable;
      }
      
      public void unfreeze() {
        tracer.log(Level.FINEST, "call unfreeze() on {0}", this);
        changeable = true;
      }

      /**
       * Takes one value per trigger. The first set after unfreeze() wins, and later calls return
       * false until the next trigger, even on the same tick.
       */
      public boolean set(Object newval) {
        if (changeable) {
          val = newval;
          changeable = false;
          tracer.log(Level.FINER, "set {0}", this);
          return true;
        } else {
          tracer.log(Level.FINEST, "won't set {0}", this);
          return false;
        }
      }
    }

    public EventItem(EventFamily family, String partkey) {
      this.family = family;
      this.partkey = partkey;
      vars = new HashMap<String,VarBinding>();
      listeners = new ArrayList<EventListener>();
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("event ");
      sb.append(family.name).append("[").append(partkey).append("] (").append(count).append(triggered ? "*" : "").append(")");
      return sb.toString();
    }
    public StringBuilder printState(StringBuilder sb) {
      sb.append(this.toString()).append(" {\n");
      for (VarBinding vb : vars.values()) {
        sb.append("    ").append(vb.toString());
      }
      sb.append("\n}");
      return sb;
    }
    
    /**
     * Add an EventListener to this item.  Calls onEvent() on mark() when triggered.
     * @param listener (EventListener)
     */
    public EventItem addListener(EventListener listener) {
      listeners.add(listener);
      return this;
    }

    /**
     * Remove an EventListener from this item
     * @param listener
     * @return this (for call chaining)
     */
    public EventItem rmListener(EventListener listener) {
      listeners.remove(listener);
      return this;
    }

    private VarBinding findVarBinding(String var) {
      VarBinding binding = vars.get(var);
      if (null == binding) {
        vars.put(var, binding = new VarBinding(this, var));
      }
      return binding;
    }
    
    public int getCount() {
      return count;
    }

    public boolean isTriggered() {
      return triggered;
    }

    public Object evalVar(String name) {
      VarBinding binding = vars.get(name);
      return null == binding ? null : binding.value();
    }

    public Number evalVarAsNumber(String name) {
      Object o = evalVar(name);
      return (o instanceof Number) ? (Number) o : null;
    }

    public boolean evalVarAsBoolean(String name) {
      Object val = evalVar(name);
      if (null != val && (val instanceof Boolean)) {
        return (Boolean) val;
      }
      return false;
    }

    /**
     * Mark eventitem with a conditional value, representing a tick in the stream for this property
     * 
     * @param cond (boolean)
     * @return this (for call chaining)
     */
    public EventItem mark(boolean cond) {
      // A trigger is a rising edge: cond is true after a false mark, or on the first mark. Marks
      // T,T,F,T trigger on the first and fourth calls only, leaving count at 2. triggered resets
      // on every mark, so it describes only the latest mark of this item.
      triggered = false; // don't repeat
      if (cond && !prevCond) {
        triggered = true;
        ++count;
        tracer.log(Level.FINE, "Trigger {0}", this);
        // Vars are unfrozen before listeners run, so a listener can already set them for this
        // trigger.
        for (VarBinding binding : vars.values()) {
          binding.unfreeze();
        }
        // Listeners see count already incremented, and EpisodeItem records it. A listener must not
        // add or remove listeners on this item here, since the ArrayList iterator would throw
        // ConcurrentModificationException.
        for (EventListener listener : listeners) {
          listener.onEvent(this);
        }
      } else {
        tracer.log(Level.FINEST, "no trigger {0}", this);
      }
      // Updated after notification whatever the outcome, so the next mark compares against this
      // one.
      prevCond = cond;
      return this;
    }

  }

  /**
   * All event items sharing the same event name, keyed by partition key.
   */
  private static class EventFamily {
    private final StreamEventMgr  mgr; 
    private final String     name;     // name of event
    private Map<String,EventItem> items;

    public EventFamily(StreamEventMgr mgr, String name) {
      this.mgr = mgr;
      this.name = name;
      items = new HashMap<String,EventItem>();
    }

    public EventItem findEventItem(String key, boolean create) {
      EventItem item = items.get(key);
      if (null == item && create) {
        items.put(key,  item = new EventItem(this, key));
      }
      return item;
    }
    public StringBuilder printState(StringBuilder sb) {
      sb.append("event ").append(name).append("{\n");
      for (EventItem item : items.values()) {
        sb.append("  ");
        item.printState(sb);
        sb.append("\n");
      }
      return sb.append("\n}");
    }
  }

  private Map<String,EventFamily> events;

  // find or create an EventFamily by name
  EventFamily findEventFamily(String key, boolean create) {
    EventFamily family = events.get(key);
    if (null == family && create) {
      events.put(key, family = new EventFamily(this, key));
    }
    return family;
  }

  // find an existing EventItem by name and partkey
  private EventItem findEventItem(String name, String partkey) {
    // Lookup only. Reading or setting vars never creates families or items; only eventMark does.
    EventFamily family = findEventFamily(name, false);
    if (null == family) {
      return null;
    }
    return family.findEventItem(partkey, false);
  }
  
  // Internal class implements temporal condition state for a single episode
  // being a timespan between a start event and a stop event (with same partkey)
  // episodeIndex() uses it to compute the current running index.
  static class EpisodeItem implements EventListener { 
    final EpisodeFamily family;
    final EventItem starter;
    final EventItem stopper;
    boolean active;
    int currentStarterEventCt;
    int currentStopperEventCt;
    int episodeCt;
    int truncatedEpisodeCt;  // only used for "narrow" episodes
    
    public EpisodeItem(EpisodeFamily family, EventItem starter, EventItem stopper) {
      assert(family != null);
      assert(starter != null);
      assert(stopper != null);
      this.family = family;
      // Registers on both items, so from here on the episode advances only through their mark()
      // calls, not through episodeIndex().
      this.starter = starter.addListener(this);
      this.stopper = stopper.addListener(this);
      this.active = false;
      this.episodeCt = 0;
      this.truncatedEpisodeCt = 0;
      currentStopperEventCt = 0;
      currentStarterEventCt = 0;
      // Catch up if the start (and stop) event already triggered on this tick
      if (starter.isTriggered()) {
        onEvent(starter);
        // Stop is replayed only after start, because onEvent ignores a stop while inactive. A
        // start and stop on the same tick therefore gives one episode that has already ended.
        if (stopper.isTriggered()) {
          onEvent(stopper);
        }
      }
    }
    
    /**
     * @return whether we're AFTER an episode currently
     */
    public boolean isAfter() {
      return !isActive();
    }
    /**
     * @return whether we're IN an episode currently
     */
    public boolean isActive() {
      if (active) {
        return true;
      }
      // still active on the tick where the stop event ended this episode
      if (stopper.isTriggered() && (stopper.getCount()==currentStopperEventCt)) {
        return true;
      }
      return false;
    }
    public int getCount() {
      return episodeCt;
    }

    public StringBuilder printState(StringBuilder sb) {
      family.printID(sb);
      sb
        .append("[").append(starter.partkey).append("] (")
        .append(isActive() ? "active ": "after ")
        .append(Integer.toString(episodeCt));
      if (truncatedEpisodeCt>0) {
        sb.append(" and ").append(Integer.toString(truncatedEpisodeCt)).append(" trunc");
      }
      return sb.append(")");
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      printState(sb);
      return sb.toString();
    }
    
    /**
     * EventListener for start or stop event, called during mark() cascade.
     * 
     * @param event (EventItem)
     */
    public void onEvent(EventItem event) {
      if (starter == event) { // START
        // Method depends on whether the episode is "narrow" or "wide"
        if (active) {
          if (family.wide) {
            // ignore another start when episode is already active
            return;
          } else {
            // a restart truncates the current episode
            truncatedEpisodeCt++;
          }
        }
        // Narrow restart: a start while active ends the running episode as truncated and opens a
        // new one, so episodeCt and truncatedEpisodeCt both rise.
        currentStarterEventCt = starter.getCount();
        active = true;
        episodeCt++;
        tracer.log(Level.FINE, "start {0}", this);
      } else if (stopper == event) {  // END
        // For the "narrow" and "wide" cases, same behavior.
        if (active) {
          // Remember which stop ended the episode for the same-tick check in isActive(). A stop
          // while inactive changes nothing.
          currentStopperEventCt = event.getCount();
          active = false;
          tracer.log(Level.FINE, "end {0}", this);
        }
      } else {
        // Each item listens only to its own two events. This check runs only when assertions are
        // enabled.
        assert(false):"unexpected stream event";
      }
    }    
  }
    
  static class EpisodeFamily {
    final EventFamily startFamily;
    final EventFamily stopFamily;
    final boolean wide;
    Map<String, EpisodeItem> items;
    
    public EpisodeFamily(EventFamily starter, EventFamily stopper, boolean wide) {
      this.wide = wide;
      this.startFamily = starter;
      this.stopFamily = stopper;
      items = new HashMap<String,EpisodeItem>();
    }
    
    public StringBuilder printID(StringBuilder sb) {
      sb.append("{").append(startFamily.name).append(", ").append(stopFamily.name).append("}");
      return sb;
    }
    public StringBuilder printState(StringBuilder sb) {
      printID(sb.append("Episode ")).append("\n");
      for (EpisodeItem item : items.values()) {
        item.printState(sb).append("\n");
      }
      sb.append("\n");
      return sb;
    }

    /**
     * @param partkey
     * @param create (boolean) create new EpisodeItem for the family, if find fails
     * @return found or new EpisodeItem, or null if not found and not create or incomplete events
     */
    public EpisodeItem findItem(String partkey, boolean create) {
      // No EpisodeItem is stored until both start and stop items exist for this partkey, that is,
      // until both were marked at least once. Until then this returns null, and the next call
      // tries again.
      EpisodeItem item = items.get(partkey);
      if (null == item && create) {
        EventItem startItem = startFamily.findEventItem(partkey, false);
        EventItem stopItem  = stopFamily.findEventItem(partkey, false);
        if (null==startItem || null==stopItem) {
          return null;
        }
        item = new EpisodeItem(this, startItem, stopItem);
        items.put(partkey, item);
      }
      return item;
    }
  }
  
  /**
   * Holds at most one wide and one narrow family per start/stop pair. epilist keeps them in
   * creation order for printState.
   */
  private static class EpisodeFamilyMap {
    static private class Pair {
      // a wide and a narrow episode family for the same start and stop events
      EpisodeFamily wide = null;
      EpisodeFamily narrow = null;
    }
    
    private List <EpisodeFamily> epilist;
    private Map <EventFamily, Map<EventFamily,Pair>> epimap = null;
    
    public Collection<EpisodeFamily> values() {
      if (null == epilist) {
        return Collections.<EpisodeFamily>emptyList();
      }
      return Collections.unmodifiableList(epilist);
    }
    
    public EpisodeFamilyMap() { }

    public EpisodeFamily find(EventFamily startF, EventFamily stopF, boolean wide, boolean create) {
      // Built lazily; values() returns an empty list until the first find.
      if (null == epimap) {
        epilist = new ArrayList<EpisodeFamily>();
        epimap = new HashMap<EventFamily, Map<EventFamily,Pair>>();
      }
      Map<EventFamily, Pair> stopMap = epimap.get(startF);
      if (null == stopMap && create) {
        stopMap = new HashMap<EventFamily, Pair>();
        epimap.put(startF, stopMap);
      }
      if (null == stopMap) {
        return null;
      }
      Pair pair = stopMap.get(stopF);
      if (null == pair && create) {
        stopMap.put(stopF, pair = new Pair());
      }
      if (null == pair) {
        return null;
      }
      if (wide) {
        if (null == pair.wide && create) {
          pair.wide = new EpisodeFamily(startF, stopF, wide);
          epilist.add(pair.wide);
        }
        return pair.wide;
      } else {
        if (null == pair.narrow && create) {
          pair.narrow = new EpisodeFamily(startF, stopF, false);
          epilist.add(pair.narrow);
        }
        return pair.narrow;
      }
    }
  }

  // EPISODES
  private EpisodeFamilyMap                   episodes;
  
  /**
   * Null if either event name was never marked; no event families are created here.
   */
  private EpisodeFamily findEpisodeFamily(String startEvent, String stopEvent, boolean wide, boolean create) {
    EventFamily startF = findEventFamily(startEvent, false);
    EventFamily stopF =  findEventFamily(stopEvent, false);
    if (startF==null || stopF==null) { return null; }
    return episodes.find(startF, stopF, wide, create);
  }
  
  private EpisodeItem findEpisodeItem(String startEvent, String stopEvent, String partkey, boolean wide) {
    // Episode families and items are created on the first query. Tracking for a pair and key
    // starts then: earlier ticks are not counted, except the current tick caught up by the
    // EpisodeItem constructor.
    EpisodeFamily fam = findEpisodeFamily(startEvent, stopEvent, wide, true);
    if (null == fam) { return null; }
    return fam.findItem(partkey, true);
  }

  /**
   * printState -- dump the current state of our memory structures
   * 
   * @param sb (StringBuilder)
   * @return sb
   */
  public StringBuilder printState(StringBuilder sb) {
    sb.append("StreamEventMgr ").append("\n");
    for (EventFamily family : events.values()) {
      family.printState(sb).append("\n");
    }
    for (EpisodeFamily family : episodes.values()) {
      family.printState(sb).append("\n");
    }
    return sb;
  }
  
  /**
   * Print current state to stderr
   */
  public void debug() {
    StringBuilder sb = new StringBuilder();
    printState(sb);
    System.err.println(sb.toString());
  }
  
  
  // ************************************************************
  // static access methods
  
  public StreamEventMgr() {
    events = new HashMap<String,EventFamily>();
    episodes = new EpisodeFamilyMap();
  }
  
  static private StreamEventMgr _instance= null;
  
  /**
   * Created on first use; every static method works on this one shared instance.
   */
  static synchronized StreamEventMgr instance() {
    if (null==_instance) {
      _instance = new StreamEventMgr();
    }
    return _instance;
  }
  
  /**
   * Create the EventItem entry if needed and mark it with a condition
   * 
   * @param name (String) Event family label
   * @param partkey (String) Event item's partition key value
   * @param cond (boolean) mark condition
   * @return whether it's triggered now
   */
  public static boolean eventMark(String name, String partkey, boolean cond) {
    // The only path that creates event families and items.
    EventFamily family = instance().findEventFamily(name,true);
    EventItem item = family.findEventItem(partkey, true);
    // True only on a rising edge of cond for this name and key.
    return item.mark(cond).isTriggered();
  }

  /**
   * @param name (String) event family label
   * @param partkey (String) partition key for event item
   * @return if the named event (its most recent time) was triggered
   */
  public static boolean eventTriggered(String name, String partkey) {
    // Stays true until this item is marked again, because triggered resets only in mark().
    EventItem item = instance().findEventItem(name, partkey);
    boolean ret = null==item ? false : item.isTriggered();
    if (tracer.isLoggable(Level.FINEST)) {
      tracer.log(Level.FINEST, "eventTriggered({1},{2}) => {3} : {0}", new Object[]{item, name, partkey, Boolean.valueOf(ret)});
    }
    return ret;
  }

  /**
   * @param name (String) event family label
   * @param partkey (String) partition key
   * @return running count of triggers of this event item, or 0 if none.
   */
  public static int eventCount(String name, String partkey) {
    EventItem item = StreamEventMgr.instance().findEventItem(name, partkey);
    return null==item ? 0 : item.getCount();
  }

  /**
   * @param var (String) variable name to get
   * @param event (String) event family label
   * @param partkey (String) partition key
   * @return the most recent value of [var] as of this time, or 0 if none or null.
   */
  public static int eventGetIntVar(String var, String event, String partkey) {
    EventItem item = instance().findEventItem(event, partkey);
    if (null == item) {
      return 0;
    }
    // Non-Number values and unset vars read as 0. A long stored by eventSetBigVar is narrowed by
    // intValue().
    Number val = item.evalVarAsNumber(var);
    return null == val ? 0 : val.intValue();
  }
  /**
   * @param var (String) variable name to get
   * @param event (String) event family label
   * @param partkey (String) partition key
   * @return the most recent value of [var] as of this time, or 0 if none or null.
   */
  public static long eventGetBigVar(String var, String event, String partkey) {
    EventItem item = instance().findEventItem(event, partkey);
    if (null == item) {
      return 0;
    }
    Number val = item.evalVarAsNumber(var);
    return null == val ? 0 : val.longValue();
  }
  
  /**
   * @param var (String) var label
   * @param event (String) event family label
   * @param partkey (String) partition key
   * @return the most recent value of [var] as of this time, or 0.0 if none found.
   */
  public static double eventGetDblVar(String var, String event, String partkey) {
    EventItem item = instance().findEventItem(event, partkey);
    if (null == item) {
      return 0.0;
    }
    Number val = item.evalVarAsNumber(var);
    return null == val ? 0.0 : val.doubleValue();
  }

  /**
   * @param var (String) var label
   * @param event (String) event family label
   * @param partkey (String) partition key
   * @return the most recent value of [var] as of this time, or false if none or not boolean
   */
  public static boolean eventGetBoolVar(String var, String event, String partkey) {
    EventItem item = instance().findEventItem(event, partkey);
    if (null == item) {
      return false;
    }
    return item.evalVarAsBoolean(var);
  }

  /**
   * set the integer var if it can be set since the last trigger
   * 
   * @param var (String) var label
   * @param event (String) event family label
   * @param val (int) value
   * @param partkey (String) partition key
   * @return after-setting: the most recent value of [var] as of this time, or 0 if none or null.
   */
  public static int eventSetIntVar(String var, int val, String event, String partkey) {
    return eventSetIntVarWhen(var, val, true, event, partkey);
  }
  
  /**
   * set the big var if it can be set since the last trigger
   * 
   * @param var (String) var label
   * @param event (String) event family label
   * @param val (long) value
   * @param partkey (String) partition key
   * @return after-setting: the most recent value of [var] as of this time, or 0 if none or null.
   */
  public static long eventSetBigVar(String var, long val, String event, String partkey) {
    return eventSetBigVarWhen(var, val, true, event, partkey);
  }
  
  /**
   * set the double var if it can be set since the last trigger
   * 
   * @param var (String) var label
   * @param event (String) event family label
   * @param val (double) value
   * @param partkey (String) partition key
   * @return after-setting: the most recent value of [var] as of this time, or 0.0 if none or null.
   */
  public static double eventSetDblVar(String var, double val, String event, String partkey) {
    return eventSetDblVarWhen(var, val, true, event, partkey);
  }
  
  /**
   * set the boolean var if it can be set since the last trigger
   * 
   * @param var (String) var label
   * @param event (String) event family label
   * @param val (boolean) value
   * @param partkey (String) partition key
   * @return after-setting: the most recent value of [var] as of this time, or false if none or null.
   */
  public static boolean eventSetBoolVar(String var, boolean val, String event, String partkey) {
    return eventSetBoolVarWhen(var, val, true, event, partkey);
  }
  
  /**
   * set a conditional integer value for the var.
   * 
   * @param var (String) var label
   * @param event (String) event family label
   * @param val (int) value
   * @param cond (boolean) condition for setting value
   * @param partkey (String) partition key
   * @return after-setting: the most recent value of [var] as of this time, or 0 if none or null.
   */
  public static int eventSetIntVarWhen(String var, int val, boolean cond, String event, String partkey) {
    EventItem item = instance().findEventItem(event, partkey);
    if (null == item) {
      return 0;
    }
    // The binding is created even when cond is false, so the var exists, holding null and reading
    // as 0, from its first set call.
    EventItem.VarBinding vb = item.findVarBinding(var);
    if (cond && vb.canSet()) {
      vb.set(val);
    }
    // Re-reads the stored value, so a refused set returns what is already stored. Setting 5 and
    // then 7 after one trigger returns 5 both times.
    return eventGetIntVar(var, event, partkey);
  }
  
  /**
   * set a conditional big integer value for the var.
   * 
   * @param var (String) var label
   * @param event (String) event family label
   * @param val (long) value
   * @param cond (boolean) condition for setting value
   * @param partkey (String) partition key
   * @return after-setting: the most recent value of [var] as of this time, or 0 if none or null.
   */
  public static long eventSetBigVarWhen(String var, long val, boolean cond, String event, String partkey) {
    EventItem item = instance().findEventItem(event, partkey);
    if (null == item) {
      return 0;
    }
    EventItem.VarBinding vb = item.findVarBinding(var);
    if (cond && vb.canSet()) {
      vb.set(val);
    }
    return eventGetBigVar(var, event, partkey);
  }
  
  /**
   * set a conditional double value for the var.
   * 
   * @param var (String) var label
   * @param event (String) event family label
   * @param val (double) value
   * @param cond (boolean) condition for setting value
   * @param partkey (String) partition key
   * @return after-setting: the most recent value of [var] as of this time, or 0.0 if none or null.
   */
  public static double eventSetDblVarWhen(String var, double val, boolean cond, String event, String partkey) {
    EventItem item = instance().findEventItem(event, partkey);
    if (null == item) {
      return 0.0;
    }
    EventItem.VarBinding vb = item.findVarBinding(var);
    if (cond && vb.canSet()) {
      vb.set(val);
    }
    return eventGetDblVar(var, event, partkey);
  }

  /**
   * set a conditional boolean value for the var.
   * 
   * @param var (String) var label
   * @param event (String) event family label
   * @param val (boolean) value
   * @param cond (boolean) condition for setting value
   * @param partkey (String) partition key
   * @return after-setting: the most recent value of [var] as of this time, or false if none or null.
   */
  public static boolean eventSetBoolVarWhen(String var, boolean val, boolean cond, String event, String partkey) {
    EventItem item = instance().findEventItem(event, partkey);
    if (null == item) {
      return false;
    }
    EventItem.VarBinding vb = item.findVarBinding(var);
    if (cond && vb.canSet()) {
      vb.set(val);
    }
    return eventGetBoolVar(var, event, partkey);
  }

  /**
   * @param startEvent (String) start event family label
   * @param stopEvent (String) stop event family label
   * @param partkey (String) partition key shared by start and stop events
   * @param wide (boolean) true to ignore repeated starts, false to restart the episode on each start
   * @return index of current episode, or previous, as a 1-based odd/even value. eg. 1 during first episode, or 2 after it
   */
  public static int episodeIndex(String startEvent, String stopEvent, String partkey, boolean wide) {
    EpisodeItem episode = instance().findEpisodeItem(startEvent, stopEvent, partkey, wide);
    if (null==episode) {
      return 0;
    }
    // Odd while in an episode, even after it. Count 0 and after gives -1+1=0; first episode active
    // gives 1, after it 2; the second active gives 3. A narrow restart moves straight from 1 to 3.
    int index = 2*episode.getCount() - 1;
    if (episode.isAfter()) {
      // even index once the episode has ended
      ++index;
    }
    return index;
  }
}
