/*
 * Tests the detection encoder against one filtered row and an empty detections table. Run through
 * UdxHost, it consumes its cursor and inserts nothing. Called directly with H2's plain statement,
 * it throws ClassCastException.
 */
package com.talvevel.cust.ucsd;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import host.TestDb;
import host.UdxHost;
import org.junit.Test;

public class DetectionEncoderTest
{
    private Connection filtered()
	throws Exception
    {
	Connection conn = TestDb.open("CREATE TABLE filtered (sourcename VARCHAR, f DOUBLE)",
				      "CREATE TABLE detections (sourcename VARCHAR, detection VARCHAR)");
	TestDb.insert(conn, "INSERT INTO filtered VALUES (?, ?)", new Object[] { "A", 10.0 });
	return conn;
    }

    @Test
    public void drainsInputAndEmitsNoRows()
	throws Exception
    {
	Connection conn = filtered();
	UdxHost.udx(conn, "com.talvevel.cust.ucsd.DetectionEncoder.encode", "SELECT * FROM filtered",
		    "detections");
	// detections starts empty, so zero rows here means encode wrote nothing even though the cursor
	// held one row.
	assertEquals(0, TestDb.rows(conn, "SELECT * FROM detections").size());
    }

    @Test(expected = ClassCastException.class)
    public void outputMetadataNotTheServersThrowsClassCastException()
	throws Exception
    {
	Connection conn = filtered();
	// Unlike UdxHost, this passes H2's own prepared statement, whose parameter metadata is not
	// wrapped in FarragoParameterMetaData, and the test expects that call to end in
	// ClassCastException.
	DetectionEncoder.encode(conn.createStatement().executeQuery("SELECT * FROM filtered"),
				conn.prepareStatement("INSERT INTO detections VALUES (?, ?)"));
    }
}
