/*
 * Decodes packet rows from an input cursor into one output row per signal sample. Each input row
 * carries a text header of key=value pairs in column 2 and a body of comma-separated integers in
 * column 3. The header is parsed into packet id, source name, start time and sample rate, and the
 * body into sample values. decodeDecimal builds the decimal subclass, validates 3 input columns
 * and 4 output parameters, then calls run. For every row, run hands it to decodePacket, which
 * binds pktid, source name, sample time in milliseconds and value, and executes one update per
 * sample.
 */
package com.talvevel.cust.ucsd;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.farrago.type.FarragoParameterMetaData;

public abstract class RawSignalDecoder
{
    protected final static Logger tracer;

    static {
	tracer = Logger.getLogger("com.talvevel.cust.ucsd");
    }

    protected final ResultSet           input;
    protected final PreparedStatement   output;

    /**
     * Does not validate; callers must call validate before run, as decodeDecimal does.
     */
    protected RawSignalDecoder(ResultSet          input,
			     PreparedStatement  output)
	throws SQLException
    {
	this.input  = input;
	this.output = output;
    }

    protected void validate()
	throws SQLException 
    {
	if (! inputRowtypeIsValid(input)) {
	    throw new SQLException("UCSD RawSignalDecoder UDX: input cursor has invalid row type");
	}

	if (! outputRowtypeIsValid(output)) {
	    throw new SQLException("UCSD RawSignalDecoder UXD: output stream has invalid row type");
	}
    }

    protected boolean inputRowtypeIsValid(ResultSet in)
	throws SQLException 
    {

	ResultSetMetaData meta = in.getMetaData();
	int colCt = meta.getColumnCount();
	
	if (colCt != 3) {
	    return false;
	}

	return true;
    }

    private boolean outputRowtypeIsValid(PreparedStatement out)
	throws SQLException 
    {

	FarragoParameterMetaData meta =
	    (FarragoParameterMetaData)out.getParameterMetaData();
	int colCt = meta.getParameterCount();
	
	if (colCt != 4) {
	    return false;
	}

	return true;
    }


    /**
     * Parameter positions 1 to 4 are fixed; outputRowtypeIsValid only checks that there are
     * exactly 4.
     */
    protected void bindOutput(PreparedStatement  out,
			      // pre-extracted header vals
			      int     pktid, 
			      String  key, 
			      double  t,
			      // signal val 
			      int     val)
	throws SQLException 
    {
	out.setInt(1, pktid);
	out.setString(2, key);
	// convert to unix epoch millis
	out.setLong(3, Math.round(1e3 * t));
	// Example: t = 2.0004 seconds gives 2000.4, which rounds to 2000 ms.
	out.setInt(4, val);
    }


    public void run()
	throws SQLException
    {

	int inRowCt = 0;
	int outRowCt = 0;

	// decode rows and execute updates on output stream
	while (input.next()) {
	    inRowCt += 1;
	    // Adds the number of samples emitted for this packet, which can be zero when the body
	    // fails to parse.
	    outRowCt += decodePacket(input, output);
	}
    }

    protected int decodePacket(ResultSet       inrow,
			       PreparedStatement output)
	throws SQLException
    {
	// decode rawsignal header: pktid, name & t in base row
	java.sql.Timestamp time = inrow.getTimestamp(1);
	// Column 2 holds the header text; column 3, the body, is read by the subclass.
	Header h = new Header(inrow.getString(2));
	return decodePacket(h, inrow, output);
    }

    protected abstract int decodePacket(Header             h,
					ResultSet          inrow,
					PreparedStatement  out)
	throws SQLException;


    protected static class Header
    {
	/**
	 * Matches a word key, '=', and a value made of letters, digits, '_', '/' and '.', followed by
	 * an optional comma and spaces. A value is cut at the first character outside that set, so a
	 * value starting with '-' does not match.
	 */
	private static final Pattern patt =
	    Pattern.compile("(\\w+)=([_/.0-9a-zA-Z]+)(, *)?");
	private String asString;
	private int packetID = 0;
	private double packetTime = 0;
	private double sampleRate = 0;
	private String segtype;
	private String srcname;

	public int getPacketID() {
	    return packetID;
	}
	public double getPacketTime() {
	    return packetTime;
	}
	public double getSampleRate() {
	    return sampleRate;
	}
	public String getSegtype() {
	    return segtype;
	}
	public String getSourceName() {
	    return srcname;
	}
	public String toString() {
	    return asString;
	}

	/**
	 * Each part is appended only if all earlier parts are present, so loc needs sta and chan.
	 * Example: net=XX, sta=ST1, chan=BHZ and no format gives "XX_ST1_BHZ"; a null net is appended
	 * as "null".
	 */
	private String assembleAntelopeSourceName(String net,
						  String sta,
						  String chan,
						  String loc,
						  String format)
	{
	    StringBuilder sb = new StringBuilder();
	    sb.append(net);
	    if (sta != null) {
		sb.append("_").append(sta);
		if (chan != null) {
		    sb.append("_").append(chan);
		    if (loc != null) {
			sb.append("_").append(loc);
		    }
		}
	    }
	    // MS34 _ 101 _ BHE / DEC-J
	    if (format != null) {
		sb.append("/").append(format);
	    }
	    return sb.toString();
	}


	public Header(String h) {
	    this.asString = h;
	    int start = 0;
	    int end = h.length() - 1;
	    // An empty header string throws StringIndexOutOfBoundsException here.
	    if (h.charAt(start) == '{') {
		start++;
	    }

	    if (h.charAt(end) == '}') {
		end--;
	    }

	    // end is an inclusive index, and subSequence's end is exclusive, hence end+1.
	    CharSequence hh = h.subSequence(start, end+1);
	    Matcher match = patt.matcher(hh);
	    
	    // may be corresponding antelope datascope db fields
	    String format = null;
	    String chan = null;
	    String loc = null;
	    String sta = null;
	    String net = null;

	    // A repeated key overwrites the earlier value; unknown keys are only logged at FINE.
	    while (match.find()) {
		String key = match.group(1);
		String val = match.group(2);
		if (key.equals("time")) {
		    // A value such as "1.2.3" passes the pattern but throws NumberFormatException, which
		    // propagates out of the constructor.
		    packetTime = Double.valueOf(val);
		} else if (key.equals("pktid")) {
		    packetID = Integer.valueOf(val);
		} else if (key.equals("samprate")) {
		    sampleRate = Double.valueOf(val);
		} else if (key.equals("segtype")) {
		    segtype = val;
		} else if (key.equals("name") || key.equals("srcname")) {
		    srcname = val;
		} else if (key.equals("net")) {
		    net = val;
		} else if (key.equals("sta")) {
		    sta = val;
		} else if (key.equals("loc")) {
		    loc = val;
		} else if (key.equals("chan")) {
		    chan = val;
		} else if (key.equals("format")) {
		    format = val;
		} else {
		    tracer.fine(String.format("unknown header part %s=%s",
					      key, val));
		}
	    }

	    // The source name is built from its parts only when neither a name nor a srcname key was
	    // present.
	    if (srcname == null) {
		srcname = assembleAntelopeSourceName(net, sta, chan, loc, format);
	    }
	}
    }

    private static byte[] unhex(String s)
	throws SQLException
    {
	try {
	    int len = s.length();
	    // Strips a 0x or 0X prefix. A string shorter than 2 characters throws
	    // StringIndexOutOfBoundsException, which is not converted to SQLException.
	    if (s.charAt(0) == '0' && (s.charAt(1) == 'x' || s.charAt(1) == 'X')) {
		return unhex(len - 2, s.substring(2));
	    } else {
		return unhex(len, s);
	    }
	} catch (IllegalArgumentException e) {
	    throw new SQLException("invalid hex string " + s);
	}
    }

    /**
     * Maps one hex digit in either case to 0 through 15; any other character throws
     * IllegalArgumentException.
     */
    private static byte unhex(char c) {
	switch(c) {
	case 'a':
	case 'A': return 0xA;
	case 'b':
	case 'B': return 0xB;
	case 'c':
	case 'C': return 0xC;
	case 'd':
	case 'D': return 0xD;
	case 'e':
	case 'E': return 0xE;
	case 'f':
	case 'F': return 0xF;
	case '0': return 0x0;
	case '1': return 0x1;
	case '2': return 0x2;
	case '3': return 0x3;
	case '4': return 0x4;
	case '5': return 0x5;
	case '6': return 0x6;
	case '7': return 0x7;
	case '8': return 0x8;
	case '9': return 0x9;
	default:
	    throw new IllegalArgumentException();
	}
    }

    private static byte unhex(char a, char b) {
	byte val = unhex(a);
	// Shifts the high nibble into place; for example, "7f" gives 0x70 + 0xF = 127, and "ff" wraps
	// to the byte -1.
	val <<= 4;
	val += unhex(b);
	return val;
    }
 

    // assumes even number of chars
    private static byte[] unhex(int len, CharSequence in) {
	
	assert(len % 2 == 0) : "unhex on odd string";

	// len/2 rounds down, so with assertions disabled an odd-length input drops its last character;
	// for example, 5 characters give 2 bytes.
	int n = len/2;
	byte[] out = new byte[n];
	for (int i = 0; i < n; i++) {
	    out[i] = unhex(in.charAt(2*i), in.charAt(2*i+1));
	}
	return out;
    }

    /**
     * Reads the packet body as decimal integer text.
     */
    private static class DecRawSignalDecoder
	extends RawSignalDecoder
    {

	public DecRawSignalDecoder(ResultSet input, PreparedStatement output)
	    throws SQLException
	{
	    super(input, output);
	}

	@Override
	protected int decodePacket(Header              h,
				   ResultSet           inrow,
				   PreparedStatement   out)
	    throws SQLException
	{
	    int nrows = 0;

	    // decode rawsignal body: data
	    List<Integer> data = parseData(inrow.getBytes(3));
	    int nsamps = data.size();

	    int     pktid = h.getPacketID();
	    String  name  = h.getSourceName();
	    double  tbase = h.getPacketTime();
	    double  rate  = h.getSampleRate();
	    // If samprate is absent, rate stays 0 and dt is Infinity, so every sample after the first
	    // is bound with Math.round(Infinity), which is Long.MAX_VALUE.
	    double  dt    = 1.0 / rate;

	    if (tracer.isLoggable(Level.FINE)) {
		tracer.fine(String.format("Packet %d at time: %f name: %s has %d samples, rate: %f dt: %f%nheader: %s",
					  pktid, tbase, name, nsamps, rate, dt, h));
	    }
	
	    // emit one output row per sample, spaced dt apart
	    double t = tbase;
	    for (int i = 0; i < nsamps; i++) {
		bindOutput(out,
			   pktid,
			   name,
			   t,
			   data.get(i).intValue());
		out.executeUpdate();
		nrows += 1;
		// Example: tbase 100.0 and rate 20 give dt 0.05, so samples are bound at 100000, 100050,
		// 100100 ms, and so on.
		t += dt;
	    }
	    return nrows;
	}

	/**
	 * Captures the text between one pair of outer parentheses, allowing spaces outside them.
	 */
	private final Pattern trimPatt = Pattern.compile("^ *\\((.*)\\) *$");
	private final Pattern chunkPatt = Pattern.compile(" *\\+?(-?[0-9]+),?");
	private final Pattern splitPatt = Pattern.compile(", *");

	private List<Integer> parseData(byte[] data) {
	    ArrayList<Integer> vals
		= new ArrayList<Integer>(100);
	    // Decodes the bytes with the platform default charset.
	    String dataLine = new String(data).trim();
	    try {
		Matcher match = trimPatt.matcher(dataLine);
		if (match.matches()) {
		    dataLine = match.group(1);
		}
		// Example: "(1, -2,3)" becomes "1, -2,3", which splits into 1, -2 and 3. An empty body
		// "()" leaves a single empty chunk, which parseInt rejects.
		for (String chunk: splitPatt.split(dataLine)) {
		    // Spaces inside the parentheses are trimmed from each chunk.
		    int val = Integer.parseInt(chunk.trim());
		    vals.add(val);
		}
	    } catch (Exception e) {
		// Any bad chunk discards the whole packet, so the packet emits no rows and a warning is
		// logged.
		vals.clear();
	    }

	    if (vals.isEmpty()) {
		tracer.warning("Error parsing data line: " + dataLine);
	    }
	    return vals;
	}

    }

    /**
     * Entry point: builds the decimal decoder, checks both row types, then decodes every input
     * row.
     */
    public static void decodeDecimal(ResultSet          input,
				     PreparedStatement  output)
	throws SQLException, ClassCastException
    {
	RawSignalDecoder decoder = 
	    new DecRawSignalDecoder(input, output);
	decoder.validate();
	decoder.run();
    }

}
