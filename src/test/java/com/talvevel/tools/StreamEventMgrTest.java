/*
 * Exercises StreamEventMgr's static registry. Marks, keyed by event name and key, count rising
 * edges. Variables attached to a triggered event take one value per trigger. Episode indexes are
 * derived from a start and a stop event, and printState dumps everything as text. State outlives
 * each test, so every test uses event names of its own.
 */
package com.talvevel.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StreamEventMgrTest {
  @Test
  public void marksTriggerOnRisingEdgeOnly() {
    // The first true is a rising edge; a repeated true is not; false re-arms; the next true
    // triggers again, giving a count of 2. Another key or an unknown event shows no triggers.
    assertTrue(StreamEventMgr.eventMark("edge", "k", true));
    assertFalse(StreamEventMgr.eventMark("edge", "k", true));
    assertFalse(StreamEventMgr.eventMark("edge", "k", false));
    assertTrue(StreamEventMgr.eventMark("edge", "k", true));
    assertTrue(StreamEventMgr.eventTriggered("edge", "k"));
    assertEquals(2, StreamEventMgr.eventCount("edge", "k"));
    assertEquals(0, StreamEventMgr.eventCount("edge", "other"));
    assertFalse(StreamEventMgr.eventTriggered("noSuchEvent", "k"));
  }

  @Test
  public void varTakesOneValuePerTrigger() {
    // With no such event the setter returns 0 instead of storing 1.
    assertEquals(0, StreamEventMgr.eventSetIntVar("n", 1, "noSuchEvent", "k"));
    StreamEventMgr.eventMark("vars", "k", true);
    assertEquals(5, StreamEventMgr.eventSetIntVar("n", 5, "vars", "k"));
    // A second set within the same trigger is ignored and returns the value already taken.
    assertEquals(5, StreamEventMgr.eventSetIntVar("n", 7, "vars", "k"));
    // With its condition false the setter stores nothing and returns 0, so the next unconditional
    // set still takes 9.
    assertEquals(0L, StreamEventMgr.eventSetBigVarWhen("b", 8L, false, "vars", "k"));
    assertEquals(9L, StreamEventMgr.eventSetBigVar("b", 9L, "vars", "k"));
    assertEquals(2.5, StreamEventMgr.eventSetDblVar("d", 2.5, "vars", "k"), 0);
    assertTrue(StreamEventMgr.eventSetBoolVar("f", true, "vars", "k"));
    // Going false then true is a new trigger, so n accepts 7 this time.
    StreamEventMgr.eventMark("vars", "k", false);
    StreamEventMgr.eventMark("vars", "k", true);
    assertEquals(7, StreamEventMgr.eventSetIntVar("n", 7, "vars", "k"));
    assertEquals(7, StreamEventMgr.eventGetIntVar("n", "vars", "k"));
    assertEquals(9L, StreamEventMgr.eventGetBigVar("b", "vars", "k"));
    assertEquals(2.5, StreamEventMgr.eventGetDblVar("d", "vars", "k"), 0);
    assertTrue(StreamEventMgr.eventGetBoolVar("f", "vars", "k"));
    // An unknown variable reads as 0.0.
    assertEquals(0.0, StreamEventMgr.eventGetDblVar("noSuchVar", "vars", "k"), 0);
  }

  // marks both events for one tick, returns "wide/narrow" episode indexes
  private static String tick(boolean start, boolean stop) {
    // Both events are marked before either index is read, so both indexes see this tick's marks.
    StreamEventMgr.eventMark("epStart", "k", start);
    StreamEventMgr.eventMark("epStop", "k", stop);
    return StreamEventMgr.episodeIndex("epStart", "epStop", "k", true)
      + "/" + StreamEventMgr.episodeIndex("epStart", "epStop", "k", false);
  }

  @Test
  public void episodeIndexNarrowCountsRestartWideIgnoresIt() {
    // Before any start mark, and after false marks or marks on another key, the index stays 0.
    assertEquals(0, StreamEventMgr.episodeIndex("epStart", "epStop", "k", true));
    StreamEventMgr.eventMark("epStart", "k", false);
    StreamEventMgr.eventMark("epStop", "other", false);
    assertEquals(0, StreamEventMgr.episodeIndex("epStart", "epStop", "k", true));
    assertEquals("0/0", tick(false, false));
    // A start edge gives 1/1. A second start edge while the episode is open leaves wide at 1 but
    // moves narrow to 3. After the stop tick, the next tick reads 2/4.
    assertEquals("1/1", tick(true, false));
    assertEquals("1/1", tick(false, false));
    assertEquals("1/3", tick(true, false));
    assertEquals("1/3", tick(false, true));
    assertEquals("2/4", tick(false, false));
  }

  @Test
  public void printStateListsFamiliesItemsVarsAndEpisodes() {
    StreamEventMgr.eventMark("dumpEv", "k", true);
    StreamEventMgr.eventSetIntVar("dumpVar", 3, "dumpEv", "k");
    StreamEventMgr.eventMark("dumpStop", "k", false);
    StreamEventMgr.episodeIndex("dumpEv", "dumpStop", "k", true);
    // printState appends to the builder it is given and returns it.
    String state = StreamEventMgr.instance().printState(new StringBuilder()).toString();
    // The dump is passed as the failure message, so a mismatch shows the whole text. An item line
    // carries its count, as "(1*)", and the episode section reports "active 1".
    assertTrue(state, state.contains("event dumpEv{\n  event dumpEv[k] (1*) {\n"
      + "    var dumpVar = 3 in event dumpEv[k] (1*)"));
    assertTrue(state, state.contains("Episode {dumpEv, dumpStop}\n{dumpEv, dumpStop}[k] (active 1)"));
  }
}
