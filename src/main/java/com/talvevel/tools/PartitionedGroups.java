/*
 * Splits rows from a JDBC result set into groups and writes each row back out through a prepared
 * statement, tagged with an integer group ID. Rows are keyed by one partition column, and within
 * each partition a run of consecutive rows of that partition sharing one group-column value forms
 * a group. Each group is buffered in a Partition until the group value changes or input ends. The
 * constructor maps column names to indexes, then run streams the input, binding the group ID to
 * the statement's first parameter and the copied columns to the parameters after it, and closes
 * both statement and result set when it completes.
 */
package com.talvevel.tools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PartitionedGroups {
    private final static Logger tracer 
        = Logger.getLogger( "com.talvevel.tools.PartitionedGroups" );


    /**
     * Holds one input row's values in the order given by the column index array it was read with.
     */
    protected static class Row {
        private Object[] fields;
        private Row( int nfields ) {
            fields = new Object[ nfields ];
        }
        public String toString() {
            return Arrays.deepToString( fields );
        }
        public static Row read( ResultSet in, int[] cols ) 
        throws SQLException {
            int n = cols.length;
            Row r = new Row( n );
            for ( int i = 0; i < n; i++ ) {
                r.fields[ i ] = in.getObject( cols[ i ] );
            }
            return r;
        }
        /**
         * Binds the group ID to parameter 1 and field i to parameter i+2, then executes once per
         * row, so the statement needs one more parameter than the row has fields.
         */
        public void write( PreparedStatement out, int groupID ) 
        throws SQLException {
            out.setInt( 1, groupID );
            for ( int i = 0; i < fields.length; i++ ) {
                out.setObject( i+2, fields[ i ] );
            }
            out.executeUpdate();
        }
    }

    /**
     * Buffers the rows of the current group of one partition; a new Partition replaces it when
     * that partition's group key changes.
     */
    protected static class Partition {
        private final Object partnKey;
        private final Object groupKey;
        List<Row> rows;
        public Partition( Object partnKey, Object groupKey ) {
            this.partnKey = partnKey;
            this.groupKey = groupKey;
            rows = new ArrayList<Row>();
        }
        public StringBuilder printRows( StringBuilder os ) {
            os.append( "(" );
            for ( Row r : rows ) { 
                os.append( " " ).append( r.toString() );
            }
            return os.append( " )" );
        }
        public String toString() {
            return String.format( "(Partition partnKey: %s groupKey: %s. %d rows)",
                partnKey, groupKey, rows.size() );
        }

        /**
         * Null-aware equality: a null key matches only a null group key, otherwise equals decides.
         */
        public boolean sameGroup( Object key ) {
            return key == null ? groupKey == null : key.equals( groupKey );
        }
        public void addRow( ResultSet in, int[] cols ) 
        throws SQLException {
            Row r = Row.read( in, cols );
            rows.add( r );
            if ( tracer.isLoggable( Level.FINEST ) ) {
                tracer.finest( this + " adds row " + r );
            }
        }

        /**
         * Writes every buffered row with the same group ID and returns the count, which run uses
         * to decide whether to advance the ID.
         */
        public int write( PreparedStatement out, int commonGroupID )
        throws SQLException {
            int nrows = 0;
            for ( Row row : rows ) {
                row.write( out, commonGroupID );
                nrows++;
            }
            if ( tracer.isLoggable( Level.FINER ) ) {
                StringBuilder buf = new StringBuilder();
                buf.append( this ).append( " wrote " ).append( nrows ).append( " rows: " );
                printRows( buf );
                tracer.finer( buf.toString() );
            }
            return nrows;
        }
    }

    private final ResultSet input;
    private final PreparedStatement output;
    private final int partnByCol;
    private final int groupByCol;
    private final int[] copiedCols;
    /**
     * Starts at 0 and advances by one after each partition that wrote at least one row, so IDs run
     * without gaps across groups.
     */
    private int nextOutputGroupID;
    private Map<Object,Partition> partitions;

    PartitionedGroups( ResultSet input, PreparedStatement output, 
        List<String> partnBy, List<String> groupBy, List<String> others ) throws SQLException {
        this.input = input;
        this.output = output;
        // The sizes are checked before get(0), so an empty or multi-column list gives an
        // SQLException instead of an index error.
        check( 1, partnBy.size(), "requires single partition-by column" );
        check( 1, groupBy.size(), "requires single group-by column" );
        partnByCol = lookupColumn( input, partnBy.get( 0 ) );
        groupByCol = lookupColumn( input, groupBy.get( 0 ) );
        // lookupColumn returns 0 for a missing name; when both are missing the message names the
        // partition column.
        if ( partnByCol == 0 || groupByCol == 0 ) {
            throw new SQLException( "input column not found: "
                + ( partnByCol == 0 ? partnBy : groupBy ).get( 0 ) );
        }
        // Copied columns are ordered partition, group, then others, which fixes what lands in
        // output parameters 2, 3 and onward.
        List<Integer> copied = new ArrayList<Integer>();
        copied.add( partnByCol );
        copied.add( groupByCol );
        addLookupColumns( copied, input, others );
        copiedCols = newIntArray( copied );
        nextOutputGroupID = 0;
        partitions = new HashMap<Object,Partition>();
        tracer.log( Level.FINE, "new PartitionGroups: {0}", this );
    }
    
    private int[] newIntArray( List<Integer> src ) {
        int[] result = new int[ src.size() ];
        int i = 0;
        for ( Integer col : src ) {
            result[ i++ ] = col;
        }
        return result;
    }
    
    @Override public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append( "{ partnBy: " ).append( partnByCol );
        buf.append( " groupBy: " ).append( groupByCol );
        buf.append( " copy: [" );
        for ( int c : copiedCols ) {
            buf.append(" ").append( c );
        }
        buf.append( "  ] nextOutputGroupID: " ).append( nextOutputGroupID );
        buf.append( " partitions: " ).append( partitions );
        buf.append( " }" );
        return buf.toString();
    }


    private void check( int expected, int actual, String msg ) 
    throws SQLException {
        if ( expected != actual ) {
            throw new SQLException( msg );
        }
    }
    
    /**
     * Returns the 1-based index of the first column whose name matches exactly, case included, or
     * 0, which JDBC never uses as a column index.
     */
    private int lookupColumn( ResultSet r, String name ) 
    throws SQLException {
        ResultSetMetaData m = r.getMetaData();
        int n = m.getColumnCount();
        for ( int i = 1; i <= n; i++ ) {
            if ( name.equals( m.getColumnName( i ) ) ) {
                return i;
            }
        }
        return 0;
    }

    private void addLookupColumns( List<Integer> target, ResultSet r, List<String> names ) 
    throws SQLException {
        for ( String name : names ) {
            int col = lookupColumn( r, name );
            if ( col > 0 ) {
                target.add( col );
            } else {
                throw new SQLException( "input column not found: " + name );
            }
        }
    }

    private boolean hasRowtimeColumn( ResultSet r ) throws SQLException {
        return lookupColumn( r, "ROWTIME" ) > 0;
    }

    private boolean hasRowtimeColumn( PreparedStatement stmt ) 
    throws SQLException {
        int type = stmt.getParameterMetaData().getParameterType( 1 );
        return java.sql.Types.TIMESTAMP == type;
    }

    protected Partition findPartition( Object partnKey ) {
        return partitions.get( partnKey );
    }

    /**
     * Replaces any previous Partition stored for the key; run writes the old one first so its rows
     * are not lost.
     */
    protected Partition savePartition( Object partnKey, Object groupKey ) {
        Partition p = new Partition( partnKey, groupKey );
        partitions.put( partnKey, p );
        tracer.log( Level.FINE, "Start new partition {0}", p );
        return p;
    }


    /**
     * Example: rows (A,x), (A,x), (B,y), (A,z) as partition and group give this trace. At the
     * fourth row A's group changes, so the two x rows are written with ID 0 and a new A partition
     * starts. At the end B/y and A/z are flushed with IDs 1 and 2, assigned in HashMap iteration
     * order, which is not defined.
     */
    public void run() throws SQLException {
        while ( input.next() ) {
            Object partnKey = input.getObject( partnByCol );
            Object groupKey = input.getObject( groupByCol );
            Partition p = findPartition( partnKey );
            if ( p == null ) {
                p = savePartition( partnKey, groupKey );
            } else if ( ! p.sameGroup( groupKey ) ) {
                if ( p.write( output, nextOutputGroupID ) > 0 ) {
                    nextOutputGroupID++;
                }
                p = savePartition( partnKey, groupKey );
            }
            // The row is added after any flush so it lands in the partition for its own group
            // rather than the one just written.
            p.addRow( input, copiedCols );
        }

        // flush everything, generate groups from partitions.
        for ( Partition p : partitions.values() ) {
            if ( p.write( output, nextOutputGroupID ) > 0 ) {
                nextOutputGroupID++;
            }
        }
        output.close();
        input.close();
    }

    /**
     * Validates the column names against the result set's metadata in the constructor, then
     * streams the input and writes all groups.
     */
    public static void collect( 
        ResultSet in, 
        List<String> partnBy, List<String> groupBy, List<String> others, 
        PreparedStatement out 
    ) throws SQLException {
        PartitionedGroups groups 
            = new PartitionedGroups( in, out, partnBy, groupBy, others );
        groups.run();
    }
}
