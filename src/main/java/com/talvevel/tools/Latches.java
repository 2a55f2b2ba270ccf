package com.talvevel.tools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Latches maintains a table of latch cells: these retain a
 * value as long as its key remains in the hash table.
 * <br/><br/>
 * This implementation ties the lifetime of the collection of 
 * hash tables to the lifetime of the JVM -- the map is static.
 * The tables are organized in partitions:
 * partitions prevent key collisions between different clients.
 * <br/><br/>
 * The API is implemented as static methods named for their objective.
 * The methods take String parameters
 * providing a two-level key for the latches:  
 * The first level, the name, identifies the view
 * or other client that modifies the latch.
 * The second level, call partn, provides additional distinction,
 * typically implemented by partitioning the inputs.
 */
public class Latches {
    private final static Logger tracer 
        = Logger.getLogger( "com.talvevel.tools.Latch" );

    /**
     * Base cell holding one double per key. The key is the two-element array {name, partn} built
     * by LatchTable.find, and the value stays 0.0 until first set.
     */
    private static class LatchBase {
        protected final Object key;
        private double latchedValue = 0.0;
        public LatchBase( Object key ) {
            this.key = key;
        }
        protected double getValue() { return latchedValue; }
        protected LatchBase setValue( double val ) {
            latchedValue = val;
            // In trace messages {0} is this latch's toString() and {1} is the new value, matching
            // the argument order in the three-argument trace overload.
            trace( Level.FINER, "set latch to {1}: {0}", val );
            return this;
        }
        protected String kind() { return "LatchBase "; }
        protected void printKey( StringBuilder b, Object key  ) {
            // Nested arrays print recursively, so the key {"v", "p"} prints as "[v p]".
            if ( key instanceof Object[] ) {
                Object[] array = (Object[])key;
                b.append( "[" );
                for ( int i = 0; i < array.length; i++ ) {
                    if ( i > 0 ) b.append( " " );
                    printKey( b, array[ i ] );
                }
                b.append( "]" );
            } else {
                b.append( key.toString() );
            }
        }
        protected StringBuilder print( StringBuilder b ) {
            printKey( b.append( " key:" ), key );
            b.append( " val:" ).append( latchedValue );
            return b;
        }
        @Override
        public final String toString() {
            StringBuilder b = new StringBuilder( "<" );
            b.append( kind() ).append( Integer.toHexString( hashCode() ) );
            return print( b ).append( ">" ).toString();
        }
        protected void trace( Level l, String msg ) {
            // The isLoggable check avoids building the toString() text when the level is off.
            if ( tracer.isLoggable( l ) ) {
                tracer.log( l, msg, toString() );
            }
        }
        protected void trace( Level l, String msg, double arg ) {
            if ( tracer.isLoggable( l ) ) {
                tracer.log( l, msg, new Object[] { toString(), arg } );
            }
        }
    }

    /** 
     * The LatchTable maps string keys to latch cells,
     * partitioned by a first-level 
     * key representing some kind of client.
     * Once mapped, a latch "remembers" its associated value.
     */
    private static class LatchTable {
        private final Map<String,Map<String,LatchBase>> table
            = new HashMap<String,Map<String,LatchBase>>();
        public LatchTable() {
        }
        /**
         * Each latch class needs a public constructor taking a single Object. If reflection fails,
         * a severe message is logged and null is returned.
         */
        private LatchBase newLatch( Class<? extends LatchBase> klass, Object key ) {
            try {
                return klass.getConstructor( Object.class ).newInstance( key );
            } catch ( Exception e ) {
                tracer.severe( "failed to create latch" );
                return null;
            }
        }
        /**
         * The first lookup of a (key1, key2) pair creates its partition map and latch, and later
         * lookups return that same cell. The class argument matters only on creation, so reusing
         * one name and partn with a different wrapper method makes the caller's cast throw
         * ClassCastException.
         */
        public synchronized LatchBase find( Class<? extends LatchBase> kind, String key1, String key2 ) {
            if ( tracer.isLoggable( Level.FINEST ) ) {
                tracer.finest( "find latch for " + key1 + "." + key2 );
            }
            Map<String,LatchBase> partition = table.get( key1 );
            if ( partition == null ) {
                if ( tracer.isLoggable( Level.FINER ) ) {
                    tracer.finer( "new Latch for " + key1 );
                }
                table.put( key1, partition = new HashMap<String,LatchBase>() );
            }
            LatchBase latch = partition.get( key2 );
            if ( latch == null ) {
                if ( tracer.isLoggable( Level.FINER ) ) {
                    tracer.finer( "new Latch partition for " + key1 + "." + key2 );
                }
                partition.put( key2, latch 
                    = newLatch( kind, new Object[] { key1, key2 } ) );
            }
            return latch;
        }
    }

    private static LatchTable theLatchTable = null;
    /**
     * Created on first use and kept in a static field, so every latch lives until the JVM exits.
     */
    private static synchronized LatchTable getLatchTable() {
        LatchTable table = theLatchTable;
        if ( table == null ) {
            tracer.finer( "create LatchTable" );
            table = new LatchTable();
            theLatchTable = table;
        }
        return table;
    }

    /** 
     * A SimpleLatch retains a double value in the hash table.
     * When the set flag is true it stores the given value,
     * otherwise it returns the stored one.
     * Latches are not thread-safe.
     */
    private static class SimpleLatch extends LatchBase {
        public SimpleLatch( Object key ) {
            super( key );
        }
        @Override protected String kind() { return "Latch "; }
        /**
         * When set is true, stores val and returns it. When false, ignores val and returns the
         * stored value, which is 0.0 if never set.
         */
        public double apply( double val, boolean set ) {
            if ( set ) {
                setValue( val );
                return val;
            } else {
                trace( Level.FINEST, "read latch {0}" );
                return getValue();
            }
        }
    }

    /** 
     * ToggleLatch freezes on a value when asked to,
     * and passes values through again once unfrozen.
     */
    private static class ToggleLatch  extends LatchBase {
        private boolean frozen = false;
        public ToggleLatch( Object key ) {
            super( key );
        }
        @Override protected String kind() { return "ToggleLatch "; }
        @Override protected StringBuilder print( StringBuilder b ) {
            super.print( b );
            return b.append( " frozen:" ).append( frozen );
        }
        /**
         * Unfreeze is checked only while frozen and freeze only while unfrozen, so passing both
         * flags flips the state on each call. Example: (5, freeze) returns 5 and freezes; (7,
         * none) returns 5; (9, unfreeze) returns 9 and unfreezes.
         */
        public double apply( double val, boolean freeze, boolean unfreeze ) {
            if ( frozen ) {
                if ( unfreeze ) {
                    frozen = false;
                    trace( Level.FINER, "ToggleLatch unfreezes {0}" );
                    // Unfreezing returns the current input, not the frozen value.
                    return val;
                } else {
                    trace( Level.FINEST, "ToggleLatch frozen {0}" );
                    return getValue();
                }
            } else if ( freeze ) {
                frozen = true;
                setValue( val );
                trace( Level.FINER, "ToggleLatch freezes {0}" );
                return val;
            } else {
                trace( Level.FINEST, "ToggleLatch unfrozen {0}" );
                return val;
            }
        }
    }

    /** 
     * LatchLocalMax latches the saved value seen at a local
     * maximum of the watched value.
     *  There is no way to reset the watched column.
     */
    private static class LatchLocalMax extends LatchBase {
        /**
         * Index 0 is newest and 2 is oldest. Both windows start at 0.0, so the first inputs are
         * compared against zeros.
         */
        private double argWatched[] = { 0.0, 0.0, 0.0 };
        private double argSaved[] = { 0.0, 0.0, 0.0 };
        public LatchLocalMax( Object key ) {
            super( key );
        }
        @Override protected String kind() { return "LatchLocalMax "; }
        @Override protected StringBuilder print( StringBuilder b ) {
            super.print( b );
            b.append( " watched: " ).append( Arrays.toString( argWatched ) );
            b.append( " saved: " ).append( Arrays.toString( argSaved ) );
            return b;
        }
        private boolean pushArgs( double watch, double save ) {
            // A repeated watched value is ignored, so plateaus collapse. Watched 1, 3, 3, 1 leaves
            // the window at 1, 3, 1 and still finds the peak at 3.
            if ( watch == argWatched[ 0 ] ) {
                return false;
            }
            // push arguments queue
            argWatched[ 2 ] = argWatched[ 1 ];
            argWatched[ 1 ] = argWatched[ 0 ];
            argWatched[ 0 ] = watch;
            argSaved[ 2 ] = argSaved[ 1 ];
            argSaved[ 1 ] = argSaved[ 0 ];
            argSaved[ 0 ] = save;
            trace( Level.FINEST, "latch now {0}" );
            return true;
        }
        private boolean haveLocalMax() {
            // Strict on both sides: the middle value must exceed both neighbours.
            return argWatched[ 2 ] < argWatched[ 1 ]
                && argWatched[ 1 ] > argWatched[ 0 ];
        }
        public double apply( double watch, double save ) {
            if ( pushArgs( watch, save ) && haveLocalMax() ) {
                // Latches the saved value paired with the peak, one step behind the newest input.
                // Example: watched 1, 3, 2 with saved a, b, c latches b on the third call.
                double newMax = argSaved[ 1 ];
                setValue( newMax );
                trace( Level.FINER, "new local max {1}: {0}", newMax );
            }
            // Returns the last latched value (0.0 before any peak), whether or not this call found
            // a new one.
            return getValue();
        }
    }


    //// LatchTable wrapper methods ////

    public static double simpleLatch( String name, String partn, double val, boolean pounce ) {
        LatchTable table = getLatchTable();
        SimpleLatch l = (SimpleLatch) table.find( SimpleLatch.class, name, partn );
        return l.apply( val, pounce );
    }
    public static boolean simpleBoolLatch( String name, String partn, boolean val, boolean pounce ) {
        // Stored as 1.0 or 0.0 in the same cell simpleLatch uses for this name and partn. It reads
        // back as true only for exactly 1.0.
        double dval = simpleLatch( name, partn, val ? 1 : 0 , pounce );
        return dval == 1.0;
    }
    /**
     * lock maps to freeze and unlock to unfreeze.
     */
    public static double toggleLatch( String name, String partn, double val, boolean lock, boolean unlock ) {
        LatchTable table = getLatchTable();
        ToggleLatch l = (ToggleLatch) table.find( ToggleLatch.class, name, partn );
        return l.apply( val, lock, unlock );
    }
    public static double latchLocalMax( String name, String partn, double watched, double saved ) {
        LatchTable table = getLatchTable();
        LatchLocalMax l = (LatchLocalMax) table.find( LatchLocalMax.class, name, partn );
        return l.apply( watched, saved );
    }
}
