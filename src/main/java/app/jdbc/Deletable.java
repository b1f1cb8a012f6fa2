/*
 * Provides table, WHERE text and parameter binding for SqlUtils DELETE statements.
 */
package app.jdbc;

import java.sql.PreparedStatement;

public interface Deletable
{

	public abstract String getTable();

	public abstract String getWhereClause();

	public abstract int bindParams(PreparedStatement ps,int loc);
}
