/*
 * Column names shared as SQL text; SqlUtils.occurQuery filters on OCCUR_COLUMN. MAX_LENGTH is a
 * plain integer with no column of its own.
 */
package app.jdbc;

public interface ColumnNames
{
	public static final String	ID_COLUMN			= "id";
	public static final String	NAME_COLUMN			= "name";
	public static final String	PASSWD_COLUMN		= "passwd";
	public static final String	EMAIL_COLUMN		= "email";
	public static final String	WEBPAGE_COLUMN		= "webpage";
	/**
	 * The column behind PUBLICEMAIL_COLUMN is named "public", not "publicemail".
	 */
	public static final String	PUBLICEMAIL_COLUMN	= "public";
	public static final String	BALANCE_COLUMN		= "balance";
	public static final String	DISABLED_COLUMN		= "disabled";
	public static final String	VALIDATED_COLUMN	= "validated";
	public static final String	OCCUR_COLUMN		= "occur";
	public static final String	ACTIVITY_COLUMN		= "activity";
	public static final int MAX_LENGTH=255;
}
