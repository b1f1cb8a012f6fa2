/*
 * Has the same four members as Updatable, but SqlUtils' update helpers accept only Updatable.
 */
package app.jdbc;

import java.sql.PreparedStatement;
import java.util.ArrayList;

public interface RowUpdatable
{

	public abstract String getTable();

	public abstract ArrayList<String> getColumns();

	public abstract String getWhereClause();

	public abstract int bindValues(PreparedStatement ps,int loc);
}
