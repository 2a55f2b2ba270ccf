// Stand-in for the streaming SQL server's class of the same name, which describes the parameters
// of the statement a transform writes its output rows through. It answers every call from the
// metadata of the statement it describes.
package net.sf.farrago.type;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class FarragoParameterMetaData implements ParameterMetaData
{
    private final ParameterMetaData meta;

    public FarragoParameterMetaData(ParameterMetaData meta)
    {
	this.meta = meta;
    }

    public int getParameterCount() throws SQLException { return meta.getParameterCount(); }
    public int isNullable(int param) throws SQLException { return meta.isNullable(param); }
    public boolean isSigned(int param) throws SQLException { return meta.isSigned(param); }
    public int getPrecision(int param) throws SQLException { return meta.getPrecision(param); }
    public int getScale(int param) throws SQLException { return meta.getScale(param); }
    public int getParameterType(int param) throws SQLException { return meta.getParameterType(param); }
    public String getParameterTypeName(int param) throws SQLException { return meta.getParameterTypeName(param); }
    public String getParameterClassName(int param) throws SQLException { return meta.getParameterClassName(param); }
    public int getParameterMode(int param) throws SQLException { return meta.getParameterMode(param); }
    public <T> T unwrap(Class<T> iface) throws SQLException { return meta.unwrap(iface); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return meta.isWrapperFor(iface); }
}
