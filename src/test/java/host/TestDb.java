/*
 * Gives each test a fresh in-memory H2 database built from DDL strings and fills its tables by
 * binding parameter arrays. rows reads a query back as one space-joined string per row, the form
 * every test compares against. udxError turns a transform call that must fail into its
 * SQLException message.
 */
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a private in-memory H2 database, rows inserted by parameters, rows read back as text.
 */
public class TestDb
{
    public static Connection open(String... ddl)
	throws SQLException
    {
	// An unnamed H2 memory URL gives each connection its own private database, so fixtures never
	// share tables.
	Connection conn = DriverManager.getConnection("jdbc:h2:mem:");
	for (String sql : ddl) {
	    // Statements run in order, so the tables exist before any insert.
	    conn.createStatement().execute(sql);
	}
	return conn;
    }

    public static void insert(Connection conn, String sql, Object[]... rows)
	throws SQLException
    {
	// One statement is reused for every row, and JDBC parameters are 1-based, so row[i] binds to i
	// + 1.
	PreparedStatement ps = conn.prepareStatement(sql);
	for (Object[] row : rows) {
	    for (int i = 0; i < row.length; i++) {
		ps.setObject(i + 1, row[i]);
	    }
	    ps.executeUpdate();
	}
    }

    /**
     * Runs a transform through the host and returns the message of the SQLException it must throw.
     */
    public static String udxError(Connection conn, String function, String cursor, String table,
				  String... columnLists)
	throws Exception
    {
	try {
	    UdxHost.udx(conn, function, cursor, table, columnLists);
	} catch (SQLException e) {
	    return e.getMessage();
	}
	// Reached only when udx returns normally. UdxHost rethrows the transform's own exception, so
	// the message caught above is the transform's.
	throw new AssertionError("no SQLException from " + function + " on " + cursor);
    }

    public static List<String> rows(Connection conn, String query)
	throws SQLException
    {
	List<String> rows = new ArrayList<String>();
	ResultSet rs = conn.createStatement().executeQuery(query);
	int n = rs.getMetaData().getColumnCount();
	while (rs.next()) {
	    // Values go through getString and are joined by single spaces: a DOUBLE 10 reads "10.0"
	    // and a TIMESTAMP reads like "1970-01-01 00:01:40".
	    StringBuilder row = new StringBuilder(rs.getString(1));
	    for (int i = 2; i <= n; i++) {
		row.append(" ").append(rs.getString(i));
	    }
	    rows.add(row.toString());
	}
	return rows;
    }
}
