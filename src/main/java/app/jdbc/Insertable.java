/*
 * Provides table, columns and value binding that SqlUtils turns into INSERT ... VALUES (?,...).
 */
package app.jdbc;

import java.sql.PreparedStatement;
import java.util.ArrayList;

public interface Insertable
{
	public abstract ArrayList<String> getColumns();

	public abstract String getTable();

	public abstract int bindValues(PreparedStatement ps,int loc);
}
