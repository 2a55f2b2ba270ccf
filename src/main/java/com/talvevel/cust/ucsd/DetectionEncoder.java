/*
 * Walks the input cursor row by row, counting rows, after reading its column count and casting the
 * output statement's parameter metadata to FarragoParameterMetaData, a cast that throws
 * ClassCastException if the statement returns another metadata type.
 */
package com.talvevel.cust.ucsd;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.logging.Logger;

import net.sf.farrago.type.FarragoParameterMetaData;

public class DetectionEncoder
{
    private final static Logger tracer;

    static {
	tracer = Logger.getLogger("com.talvevel.cust.ucsd");
    }


    public static void encode(ResultSet     in,
			      PreparedStatement out)
	throws SQLException, ClassCastException {
	
	ResultSetMetaData inMeta = in.getMetaData();
	int inColCt = inMeta.getColumnCount();

	FarragoParameterMetaData outMeta =
	    (FarragoParameterMetaData) out.getParameterMetaData();

	int outRowCt = 0;
	int inRowCt = 0;
	
	while (in.next()) {
	    inRowCt += 1;

	}

    }



}
