/*
 * Feeds SqlUtils.appendUpdate: columns become col=? pairs, the WHERE text is appended as is, and
 * binding starts at index 1.
 */
package app.jdbc;

import java.sql.PreparedStatement;
import java.util.ArrayList;

public interface Updatable
{

	public abstract String getTable();

	public abstract ArrayList<String> getColumns();

	public abstract String getWhereClause();

	public abstract int bindValues(PreparedStatement ps,int loc);
}
