/*
 * Runs PartitionedGroups.collect through UdxHost over five readings, partitioned by site and
 * grouped by phase, and checks the group ids written for each row. It also checks the exact
 * SQLException messages for an unknown column name and for two partition columns.
 */
package com.talvevel.tools;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import host.TestDb;
import host.UdxHost;
import org.junit.Test;

public class PartitionedGroupsTest {
    private static final String COLLECT = "com.talvevel.tools.PartitionedGroups.collect";

    private Connection readings() throws SQLException {
        Connection conn = TestDb.open(
            "CREATE TABLE readings (id INT PRIMARY KEY, site VARCHAR, phase VARCHAR, val DOUBLE)",
            "CREATE TABLE groups (groupID INT, site VARCHAR, phase VARCHAR, val DOUBLE)" );
        TestDb.insert( conn, "INSERT INTO readings VALUES (?, ?, ?, ?)",
            new Object[] { 1, "A", "p1", 1.5 }, new Object[] { 2, "B", "p1", 2.5 },
            new Object[] { 3, "A", "p1", 3.5 }, new Object[] { 4, "A", "p2", 4.5 },
            new Object[] { 5, "B", "p1", 5.5 } );
        return conn;
    }

    @Test
    public void groupChangeWritesEarlierGroupUnderNextIdAndPartitionsStayApart() throws Exception {
        Connection conn = readings();
        // UdxHost passes each list as a List before the output statement, naming the partition,
        // group and value columns in turn. The names are upper case to match H2's unquoted column
        // names.
        UdxHost.udx( conn, COLLECT, "SELECT site, phase, val FROM readings ORDER BY id", "groups",
            "SITE", "PHASE", "VAL" );
        // In id order site A runs p1, p1, p2, so A/p1 gets id 0 and A/p2 gets 1. B's two p1 rows,
        // interleaved with A's, still share one group with id 2. The ORDER BY makes the comparison
        // independent of insert order.
        assertEquals( Arrays.asList( "0 A p1 1.5", "0 A p1 3.5", "1 A p2 4.5", "2 B p1 2.5", "2 B p1 5.5" ),
            TestDb.rows( conn, "SELECT * FROM groups ORDER BY groupID, val" ) );
    }

    @Test
    public void unknownColumnOrTwoPartitionColumnsThrowSQLException() throws Exception {
        Connection conn = readings();
        // assertEquals, not endsWith, so the message must match exactly.
        assertEquals( "input column not found: NOSUCH", TestDb.udxError( conn, COLLECT,
            "SELECT * FROM readings", "groups", "SITE", "PHASE", "NOSUCH" ) );
        // UdxHost splits "SITE,ID" into two names, which collect rejects.
        assertEquals( "requires single partition-by column", TestDb.udxError( conn, COLLECT,
            "SELECT * FROM readings", "groups", "SITE,ID", "PHASE", "VAL" ) );
    }
}
