/*
 * Copies rows from an input cursor to an output prepared statement, writing one output row for
 * each filter configured for the row's source name. The constructor loads a default filter spec,
 * checks that the input has 5 columns and the output has 8 parameters, and resolves column
 * positions by name. invoke then calls run. For each input row, run looks up the source's filters,
 * creating and caching them on first use. For each filter it binds the copied columns, the spec
 * thresholds and the filtered signal, then executes the update. The column-index objects are set
 * during validation, so they must exist before run starts.
 */
package com.talvevel.cust.ucsd;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import net.sf.farrago.type.FarragoParameterMetaData;

public class FilterEngine
{

    private final static Logger tracer;

    static {
	tracer = Logger.getLogger("com.talvevel.cust.ucsd");
    }

    private final ResultSet           input;
    private final PreparedStatement   output;
    /**
     * Maps a source name to its filter specs; find falls back to the default specs for any source
     * without its own entry.
     */
    private final FilterSpecMap    filterSpecMap;
    /**
     * Caches the Filter instances built from filterSpecMap, one array per source name, so specs
     * are turned into filters only once per source.
     */
    private final FilterMap        filterMap;
    /**
     * Set by validateInput and validateOutput; both are null until validate succeeds, and every
     * bind and trace step reads them.
     */
    private InputColumns inputCols;
    private OutputColumns outputCols;

    private long inRowCt;
    private long outRowCt;

    // describes params, thresholds to be used for all packets
    // from a given source.
    private static class FilterSpec {
	public final String name;
	public final double[] params;
	public final double threshOn;
	public final double threshOff;

	public FilterSpec(String     name,
			  double[]   params,
			  double     threshOn,
			  double     threshOff) {
	    this.name     = name;
	    this.params   = params;
	    this.threshOn = threshOn;
	    this.threshOff = threshOff;
	}

	public String toString() {
	    StringBuilder s = new StringBuilder();
	    s.append("[name: ").append(name)
		.append(", thresh On: ").append(threshOn).append(" Off: ").append(threshOff)
		.append(", params: ( ");
	    for (double p : params) {
		s.append(p).append(" ");
	    }
	    return s.append(")").toString();
	}
    }


    /**
     * find returns the default when the key is missing or mapped to null; the default is null
     * until putDefaultValue runs, which loadConfiguration does in the constructor.
     */
    private static class FilterSpecMap extends HashMap<String,FilterSpec[]> {
	private FilterSpec[] defaultValue;
	public void putDefaultValue(FilterSpec[] val) {
	    defaultValue = val;
	}
	public FilterSpec[] find(String key) {
	    FilterSpec[] val = get(key);
	    val = (val == null) ? defaultValue : val;
	    return val;
	}
	@Override
	public String toString() {
	    StringBuilder s = new StringBuilder();
	    s.append(super.toString())
		.append(", default: ").append(defaultValue);
	    return s.toString();
	}

    }


    /**
     * Not static, because get reads the enclosing engine's filterSpecMap. get takes a String, so
     * it overloads rather than overrides HashMap.get(Object); String-typed calls such as the one
     * in run reach it.
     */
    private class FilterMap extends HashMap<String,Filter[]> {

	/**
	 * The only place a spec becomes a Filter; here every spec yields a NullFilter.
	 */
	protected Filter newFilter(FilterSpec spec) {
	    return new NullFilter(spec);
	}

	public Filter[] get(String key) {
	    Filter f[] = super.get(key);
	    // On a miss, builds one filter per spec and stores the array. A null source name is a
	    // legal HashMap key and also gets the default specs.
	    if (f == null) {
		FilterSpec specs[] = filterSpecMap.find(key);
		int n = specs.length;
		f = new Filter[n];
		for (int i = 0; i < n; i++) {
		    f[i] = newFilter(specs[i]);
		}
		super.put(key, f);
	    }
	    return f;
	}
    }

    private static abstract class Filter {

	public final FilterSpec spec;

	public Filter(FilterSpec spec) {
	    this.spec = spec;
	}

	@Override
	public String toString() {
	    return spec.toString();
	}

	public abstract double compute(double val);
    }

    private static class NullFilter extends Filter {
	public NullFilter(FilterSpec spec) {
	    super(spec);
	}
	/**
	 * Pass-through: the filtered signal equals the raw signal.
	 */
	public double compute(double val) {
	    return val;
	}
    }


    /**
     * Holds 1-based column positions resolved by name with findColumn, so the input's column order
     * does not matter. last records the highest position used so that the subclass can append
     * positions after it.
     */
    private static class InputColumns {

	final int rowtime;
	final int pktid;
	final int sourcename;
	final int time;
	final int rawSignal;

	protected int last = 0;
	
	protected InputColumns(ResultSet in)
	    throws SQLException
	{
	    rowtime = in.findColumn("ROWTIME");
	    pktid   = in.findColumn("PKTID");
	    sourcename = in.findColumn("SOURCENAME");
	    time       = in.findColumn("T");
	    rawSignal = in.findColumn("rawSignal");
	    last = rawSignal;
	}
	
	/**
	 * Used only for tracing; a read failure appends "unreadable" instead of throwing.
	 */
	public String printRow(ResultSet rs) {
	    StringBuilder s = new StringBuilder("[");
	    try {
		s.append("pktid: ").append(rs.getString(pktid)).append(", ");
		s.append("sourcename: ").append(rs.getString(sourcename)).append(", ");
		s.append("time: ").append(rs.getLong(time)).append(", ");
		s.append("rawSignal: ").append(rs.getInt(rawSignal));
	    } catch (SQLException e) {
		s.append("unreadable");
	    }
	    return s.append("]").toString();
	}

    }


    /**
     * Reuses the input column positions as output parameter positions, so the output parameters
     * must follow the input's column order, followed by three extra parameters.
     */
    private static class OutputColumns extends InputColumns {

	/**
	 * Field initializers run after super(in) returns, so last already equals rawSignal here. For
	 * example, if rawSignal is 5, then filteredSignal, threshOn and threshOff are 6, 7 and 8,
	 * matching the 8 parameters validateOutput requires.
	 */
	final int filteredSignal = ++last;
	final int threshOn = ++last;
	final int threshOff = ++last;
	
	public OutputColumns(ResultSet in)
	    throws SQLException
	{
	    super(in);
	}
	public String printParams(PreparedStatement ps) {
	    return "[]";
	}

    }



    public FilterEngine(ResultSet          input,
			PreparedStatement  output)
	throws SQLException 
    {
	this.input          = input;
	this.output         = output;
	this.outRowCt       = 0;
	this.inRowCt        = 0;
	filterSpecMap = new FilterSpecMap();
	filterMap     = new FilterMap();
	// loadConfiguration must run before any lookup in filterSpecMap; validate then fills inputCols
	// and outputCols.
	loadConfiguration();
	validate();
    }
    
    private void loadConfiguration() 
    {
	// With only a default of one spec (on threshold 5, off threshold 2.5), every source gets a
	// single filter, so each input row produces exactly one output row.
	filterSpecMap.putDefaultValue(new FilterSpec[] { new FilterSpec(".def", new double[] {0, 0, 0, 0}, 5, 2.5) });
    }

    private void validate()
	throws SQLException 
    {
	if (! validateInput(input)) {
	    throw new SQLException("UCSD filter UDX: input cursor has invalid row type");
	}

	if (! validateOutput(input, output)) {
	    throw new SQLException("UCSD filter UDX: output stream has invalid row type");
	}

    }
    
    private boolean validateInput(ResultSet in)
	throws SQLException 
    {
	ResultSetMetaData meta = in.getMetaData();
	int colCt = meta.getColumnCount();
	
	// Exactly 5 columns are required; any other count makes validate throw an SQLException.
	if (colCt != 5) {
	    return false;
	}

	inputCols = new InputColumns(in);
	return true;
    }
    
    private boolean validateOutput(ResultSet in,  
				   PreparedStatement out)
	throws SQLException 
    {
	FarragoParameterMetaData meta =
	    (FarragoParameterMetaData)out.getParameterMetaData();
	int colCt = meta.getParameterCount();
	
	if (colCt != 8) {
	    return false;
	}

	// Takes the input cursor because output parameter positions are derived from the input's
	// column names.
	outputCols = new OutputColumns(in);
	return true;
    }


    // copy from input result set to output stream
    private double copyData(ResultSet        in, 
			  PreparedStatement out)
	throws SQLException {

	// Sets four of the eight parameters; sourcename is set later by bindSpec.
	out.setTimestamp(outputCols.rowtime, 
			in.getTimestamp(inputCols.rowtime));
	out.setString(outputCols.pktid, in.getString(inputCols.pktid));
	out.setLong(outputCols.time, in.getLong(inputCols.time));

	// The signal is read as an int and widened to double; under JDBC, a SQL NULL reads as 0.
	double raw = in.getInt(inputCols.rawSignal);
	out.setDouble(outputCols.rawSignal, raw);
	return raw;
    }

    // set sourcename and filter params
    private void bindSpec(FilterSpec       spec, 
			  String sourcename,
			  PreparedStatement out)
	throws SQLException {
	out.setString(outputCols.sourcename, sourcename);
	// Only the two thresholds are bound; the spec's params array is not written to the output.
	out.setDouble(outputCols.threshOn, spec.threshOn);
	out.setDouble(outputCols.threshOff, spec.threshOff);
    }


    // does not increment row ct
    private void bindSignal(double val, 
			    PreparedStatement out)
	throws SQLException {
	out.setDouble(outputCols.filteredSignal, val);
    }

    private void traceInputRow()
    {
	tracer.finest("input row " + inRowCt + " " + inputCols.printRow(input));
    }

    private void traceOutputRow()
    {
	// Adds 1 because run increments outRowCt only after executeUpdate, so this is the number of
	// the row about to be written.
	tracer.finest("output row " + (outRowCt+1) + " " + outputCols.printParams(output));
    }


    private void apply(Filter f, String sourcename)
	throws SQLException
    {
	
	// The three steps below set all eight output parameters, each once, before run calls
	// executeUpdate.
	traceInputRow();
	// 1. copy data row
	double rawval = copyData(input, output);
	// 2. copy filter params
	bindSpec(f.spec, sourcename, output);
	// 3. compute filtered value and bind it
	double val = f.compute(rawval);
	bindSignal(val, output);
	traceOutputRow();
    }

    private void run()
	throws SQLException
    {
	// Each input row yields one executeUpdate per filter, so a source mapped to zero specs would
	// produce no output rows.
	while (input.next()) {
	    inRowCt += 1;

	    // determine 0..k filters to apply to this packet
	    String sourcename = input.getString(inputCols.sourcename);
	    Filter[] filters = filterMap.get(sourcename);
	    // deepToString calls Filter.toString, which prints each filter's spec.
	    tracer.finest("row " + inRowCt + " source: " + sourcename 
			  + " => filters: " + Arrays.deepToString(filters));

	    for (Filter filter: filters) {
		// set values, execute update
		apply(filter, sourcename);
		output.executeUpdate();
		outRowCt += 1;
	    }

	}
    }


    public static void invoke(ResultSet          input,
			      PreparedStatement  output)
	throws SQLException, ClassCastException
    {
	// Construction throws an SQLException when the row types fail validation, so run only starts
	// on valid cursors.
	FilterEngine engine = new FilterEngine(input, output);
	engine.run();
    }
}
