/*
 * Runs the filter engine through UdxHost over two sample rows from different sources and compares
 * the filtered table row by row as text. It then checks that a cursor or an output table with the
 * wrong columns each fails with an SQLException naming which side is wrong.
 */
package com.talvevel.cust.ucsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

import host.TestDb;
import host.UdxHost;
import org.junit.Test;

public class FilterEngineTest
{
    private static final String INVOKE = "com.talvevel.cust.ucsd.FilterEngine.invoke";

    private Connection samples()
	throws SQLException
    {
	// samples has five columns and filtered eight; the INT rawSignal comes out as DOUBLE raw and
	// f, followed by the two threshold columns.
	Connection conn = TestDb.open("CREATE TABLE samples (rowtime TIMESTAMP, pktid INT, sourcename VARCHAR,"
				      + " t BIGINT, rawSignal INT)",
				      "CREATE TABLE filtered (rowtime TIMESTAMP, pktid INT, sourcename VARCHAR,"
				      + " t BIGINT, raw DOUBLE, f DOUBLE, threshOn DOUBLE, threshOff DOUBLE)");
	TestDb.insert(conn, "INSERT INTO samples VALUES (?, ?, ?, ?, ?)",
		      new Object[] { new Timestamp(100000), 1, "A", 100000L, 10 },
		      new Object[] { new Timestamp(100025), 2, "B", 100025L, -3 });
	return conn;
    }

    @Test
    public void emitsEachRowWithItsSourceAndDefaultThresholds()
	throws Exception
    {
	Connection conn = samples();
	UdxHost.udx(conn, INVOKE, "SELECT * FROM samples ORDER BY t", "filtered");
	// For these first rows f equals raw: input 10 gives "10.0 10.0" and -3 gives "-3.0 -3.0". Both
	// sources get thresholds 5.0 and 2.5, and rowtime 100000 ms renders as 00:01:40.
	assertEquals(Arrays.asList("1970-01-01 00:01:40 1 A 100000 10.0 10.0 5.0 2.5",
				   "1970-01-01 00:01:40.025 2 B 100025 -3.0 -3.0 5.0 2.5"),
		     TestDb.rows(conn, "SELECT * FROM filtered"));
    }

    @Test
    public void wrongRowTypesThrowSQLException()
	throws Exception
    {
	Connection conn = samples();
	// short lacks threshOn and threshOff, so it serves as an output table with too few columns.
	conn.createStatement().execute("CREATE TABLE short (rowtime TIMESTAMP, pktid INT, sourcename VARCHAR,"
				       + " t BIGINT, raw DOUBLE, f DOUBLE)");
	// The cursor drops rawSignal. endsWith is used because the exception message may carry text
	// before this phrase.
	assertTrue(TestDb.udxError(conn, INVOKE, "SELECT rowtime, pktid, sourcename, t FROM samples", "filtered")
		   .endsWith("input cursor has invalid row type"));
	assertTrue(TestDb.udxError(conn, INVOKE, "SELECT * FROM samples", "short")
		   .endsWith("output stream has invalid row type"));
    }
}
