/*
 * Checks that the raw-signal decoder turns each packet's decimal body into one sample row per
 * value and skips a packet whose body does not parse. It also checks that Header parses its
 * key=value text with or without braces. Last, it checks that a short cursor or output table fails
 * with an SQLException.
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

public class RawSignalDecoderTest
{
    private static final String DECODE = "com.talvevel.cust.ucsd.RawSignalDecoder.decodeDecimal";

    private Connection packets()
	throws SQLException
    {
	Connection conn = TestDb.open("CREATE TABLE packets (ts TIMESTAMP, header VARCHAR, body VARBINARY)",
				      "CREATE TABLE samples (pktid INT, sourcename VARCHAR, t BIGINT, v INT)");
	Timestamp ts = new Timestamp(100000);
	// Packet 1's body holds three decimal values; packet 2's body contains "x", which is not a
	// number.
	TestDb.insert(conn, "INSERT INTO packets VALUES (?, ?, ?)",
		      new Object[] { ts, "{pktid=1, time=100.0, samprate=40, name=MS34_BHE/DEC}",
				     "(10, -3, 7)".getBytes() },
		      new Object[] { ts, "{pktid=2, time=101.0, samprate=40, name=BAD}", "1, x".getBytes() });
	return conn;
    }

    @Test
    public void decodesOneRowPerSampleAndSkipsUnparsableBody()
	throws Exception
    {
	Connection conn = packets();
	UdxHost.udx(conn, DECODE, "SELECT * FROM packets", "samples");
	// Only packet 1 yields rows. t steps by 25 per sample, matching 1000 / samprate 40, from
	// 100000 (time=100.0 in seconds as milliseconds), and each row takes the name value as its
	// source.
	assertEquals(Arrays.asList("1 MS34_BHE/DEC 100000 10", "1 MS34_BHE/DEC 100025 -3",
				   "1 MS34_BHE/DEC 100050 7"),
		     TestDb.rows(conn, "SELECT * FROM samples"));
    }

    @Test
    public void headerStripsBracesAndNamesSource()
    {
	// With braces the outer braces are dropped, so the last value reads "X/DEC" rather than
	// "X/DEC}".
	RawSignalDecoder.Header h =
	    new RawSignalDecoder.Header("{pktid=17, time=1.5, samprate=20, srcname=X/DEC}");
	assertEquals(17, h.getPacketID());
	assertEquals(1.5, h.getPacketTime(), 0);
	assertEquals(20, h.getSampleRate(), 0);
	assertEquals("X/DEC", h.getSourceName());

	// without braces the last value stays whole; with no name it is built from the parts
	h = new RawSignalDecoder.Header("net=N, sta=S, chan=C, format=F, samprate=40");
	assertEquals(40, h.getSampleRate(), 0);
	// The parts join as net_sta_chan, then a slash and the format.
	assertEquals("N_S_C/F", h.getSourceName());
    }

    @Test
    public void wrongRowTypesThrowSQLException()
	throws Exception
    {
	Connection conn = packets();
	// short lacks the v column.
	conn.createStatement().execute("CREATE TABLE short (pktid INT, sourcename VARCHAR, t BIGINT)");
	// The cursor omits the body column.
	assertTrue(TestDb.udxError(conn, DECODE, "SELECT ts, header FROM packets", "samples")
		   .endsWith("input cursor has invalid row type"));
	assertTrue(TestDb.udxError(conn, DECODE, "SELECT * FROM packets", "short")
		   .endsWith("output stream has invalid row type"));
    }
}
