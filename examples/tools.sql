-- Partitioned groups, latches and stream events. The functions keep state per name and key, and
-- H2 evaluates each SELECT's rows in primary key order, left to right.
CREATE ALIAS UDX FOR 'host.UdxHost.udx';

-- PartitionedGroups.collect: site A changes phase, site B does not
CREATE TABLE readings (id INT PRIMARY KEY, site VARCHAR, phase VARCHAR, val DOUBLE);
INSERT INTO readings VALUES (1, 'A', 'p1', 1.5), (2, 'B', 'p1', 2.5), (3, 'A', 'p1', 3.5),
  (4, 'A', 'p2', 4.5), (5, 'B', 'p1', 5.5);
CREATE TABLE groups (groupID INT, site VARCHAR, phase VARCHAR, val DOUBLE);
CALL UDX('com.talvevel.tools.PartitionedGroups.collect', 'SELECT site, phase, val FROM readings ORDER BY id',
  'groups', 'SITE', 'PHASE', 'VAL');
SELECT * FROM groups;

-- Latches
CREATE ALIAS SIMPLE_LATCH FOR 'com.talvevel.tools.Latches.simpleLatch';
CREATE ALIAS SIMPLE_BOOL_LATCH FOR 'com.talvevel.tools.Latches.simpleBoolLatch';
CREATE ALIAS TOGGLE_LATCH FOR 'com.talvevel.tools.Latches.toggleLatch';
CREATE ALIAS LATCH_LOCAL_MAX FOR 'com.talvevel.tools.Latches.latchLocalMax';
CREATE TABLE ticks (id INT PRIMARY KEY, v DOUBLE, pounce BOOLEAN, lock BOOLEAN, unlock BOOLEAN, watched DOUBLE);
INSERT INTO ticks VALUES (1, 1, TRUE, FALSE, FALSE, 1), (2, 2, FALSE, TRUE, FALSE, 3),
  (3, 3, FALSE, FALSE, FALSE, 3), (4, 4, TRUE, FALSE, TRUE, 2), (5, 5, FALSE, FALSE, FALSE, 4);
SELECT id, v,
  SIMPLE_LATCH('demo', 'p', v, pounce) AS simple,
  SIMPLE_BOOL_LATCH('demoBool', 'p', v > 2, pounce) AS simple_bool,
  TOGGLE_LATCH('demoToggle', 'p', v, lock, unlock) AS toggle,
  LATCH_LOCAL_MAX('demoMax', 'p', watched, v) AS local_max
FROM ticks ORDER BY id;

-- StreamEventMgr: event 'hot' is v > 5, its vars take one value per trigger
CREATE ALIAS EVENT_MARK FOR 'com.talvevel.tools.StreamEventMgr.eventMark';
CREATE ALIAS EVENT_TRIGGERED FOR 'com.talvevel.tools.StreamEventMgr.eventTriggered';
CREATE ALIAS EVENT_COUNT FOR 'com.talvevel.tools.StreamEventMgr.eventCount';
CREATE ALIAS EVENT_SET_INT_VAR FOR 'com.talvevel.tools.StreamEventMgr.eventSetIntVar';
CREATE ALIAS EVENT_SET_BIG_VAR FOR 'com.talvevel.tools.StreamEventMgr.eventSetBigVar';
CREATE ALIAS EVENT_SET_DBL_VAR FOR 'com.talvevel.tools.StreamEventMgr.eventSetDblVar';
CREATE ALIAS EVENT_SET_BOOL_VAR FOR 'com.talvevel.tools.StreamEventMgr.eventSetBoolVar';
CREATE ALIAS EVENT_SET_INT_VAR_WHEN FOR 'com.talvevel.tools.StreamEventMgr.eventSetIntVarWhen';
CREATE ALIAS EVENT_SET_BIG_VAR_WHEN FOR 'com.talvevel.tools.StreamEventMgr.eventSetBigVarWhen';
CREATE ALIAS EVENT_SET_DBL_VAR_WHEN FOR 'com.talvevel.tools.StreamEventMgr.eventSetDblVarWhen';
CREATE ALIAS EVENT_SET_BOOL_VAR_WHEN FOR 'com.talvevel.tools.StreamEventMgr.eventSetBoolVarWhen';
CREATE ALIAS EVENT_GET_INT_VAR FOR 'com.talvevel.tools.StreamEventMgr.eventGetIntVar';
CREATE ALIAS EVENT_GET_BIG_VAR FOR 'com.talvevel.tools.StreamEventMgr.eventGetBigVar';
CREATE ALIAS EVENT_GET_DBL_VAR FOR 'com.talvevel.tools.StreamEventMgr.eventGetDblVar';
CREATE ALIAS EVENT_GET_BOOL_VAR FOR 'com.talvevel.tools.StreamEventMgr.eventGetBoolVar';
CREATE ALIAS EPISODE_INDEX FOR 'com.talvevel.tools.StreamEventMgr.episodeIndex';
CREATE TABLE samples (id INT PRIMARY KEY, k VARCHAR, v DOUBLE);
INSERT INTO samples VALUES (1, 's1', 2), (2, 's1', 7), (3, 's1', 8), (4, 's1', 3), (5, 's1', 9), (6, 's1', 1), (7, 's1', 4);
SELECT id, v,
  EVENT_MARK('hot', k, v > 5) AS mark,
  EVENT_TRIGGERED('hot', k) AS triggered,
  EVENT_COUNT('hot', k) AS hot_count,
  EVENT_SET_INT_VAR('hotId', id, 'hot', k) AS set_int,
  EVENT_SET_BIG_VAR('hotMs', id * 1000, 'hot', k) AS set_big,
  EVENT_SET_DBL_VAR('hotV', v, 'hot', k) AS set_dbl,
  EVENT_SET_BOOL_VAR('hotOdd', MOD(id, 2) = 1, 'hot', k) AS set_bool,
  EVENT_SET_INT_VAR_WHEN('lateId', id, id > 4, 'hot', k) AS when_int,
  EVENT_SET_BIG_VAR_WHEN('lateMs', id * 1000, id > 4, 'hot', k) AS when_big,
  EVENT_SET_DBL_VAR_WHEN('lateV', v, id > 4, 'hot', k) AS when_dbl,
  EVENT_SET_BOOL_VAR_WHEN('lateOdd', MOD(id, 2) = 1, id > 4, 'hot', k) AS when_bool,
  EVENT_GET_INT_VAR('hotId', 'hot', k) AS get_int,
  EVENT_GET_BIG_VAR('hotMs', 'hot', k) AS get_big,
  EVENT_GET_DBL_VAR('hotV', 'hot', k) AS get_dbl,
  EVENT_GET_BOOL_VAR('hotOdd', 'hot', k) AS get_bool,
  -- unknown event or var: false / 0
  EVENT_TRIGGERED('nosuch', k) AS unknown_triggered,
  EVENT_COUNT('nosuch', k) AS unknown_count,
  EVENT_GET_DBL_VAR('nosuch', 'hot', k) AS unknown_var
FROM samples ORDER BY id;

-- episodes from 'rise' (v > 5) to 'drop' (v < 3): wide ignores the restart at id 5, narrow counts it
SELECT id, v,
  EPISODE_INDEX('rise', 'drop', k, TRUE) AS before_marks,
  EVENT_MARK('rise', k, v > 5) AS rise,
  EVENT_MARK('drop', k, v < 3) AS drop,
  EPISODE_INDEX('rise', 'drop', k, TRUE) AS wide,
  EPISODE_INDEX('rise', 'drop', k, FALSE) AS narrow
FROM samples ORDER BY id;
