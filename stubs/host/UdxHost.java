// Stand-in for the streaming SQL server's part in calling a transform (UDX): it runs the input
// query as the transform's cursor, prepares the output statement over an existing table, and
// calls the transform's public static method with both.
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;

import net.sf.farrago.type.FarragoParameterMetaData;

public class UdxHost
{
    /**
     * Registered with CREATE ALIAS UDX FOR 'host.UdxHost.udx'; each of columnLists is a
     * comma-separated list of column names, handed on as a List argument before the output statement.
     */
    public static void udx(Connection conn, String function, String cursor, String table,
			   String... columnLists)
	throws Exception
    {
	int dot = function.lastIndexOf('.');
	String name = function.substring(dot + 1);
	Method transform = null;
	for (Method m : Class.forName(function.substring(0, dot)).getMethods()) {
	    if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())) {
		transform = m;
	    }
	}
	if (transform == null) {
	    throw new NoSuchMethodException(function);
	}

	StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
	try (PreparedStatement select = conn.prepareStatement("SELECT * FROM " + table)) {
	    int columns = select.getMetaData().getColumnCount();
	    for (int i = 1; i <= columns; i++) {
		insert.append(i > 1 ? ", ?" : "?");
	    }
	}
	insert.append(")");

	try (Statement query = conn.createStatement();
	     PreparedStatement stmt = conn.prepareStatement(insert.toString())) {
	    // The transform sees H2's statement, except that its metadata is the server's.
	    PreparedStatement out = (PreparedStatement) Proxy.newProxyInstance(
		UdxHost.class.getClassLoader(), new Class<?>[] { PreparedStatement.class },
		(proxy, method, args) -> {
		    if (method.getName().equals("getParameterMetaData")) {
			return new FarragoParameterMetaData(stmt.getParameterMetaData());
		    }
		    try {
			return method.invoke(stmt, args);
		    } catch (InvocationTargetException e) {
			throw e.getCause();
		    }
		});

	    Object[] args = new Object[columnLists.length + 2];
	    args[0] = query.executeQuery(cursor);
	    for (int i = 0; i < columnLists.length; i++) {
		args[i + 1] = Arrays.asList(columnLists[i].trim().split("\\s*,\\s*"));
	    }
	    args[args.length - 1] = out;
	    transform.invoke(null, args);
	} catch (InvocationTargetException e) {
	    // the transform's own exception reaches the caller as itself
	    if (e.getCause() instanceof Error) {
		throw (Error) e.getCause();
	    }
	    throw (Exception) e.getCause();
	}
    }
}
