package app.jdbc;

public interface PooledResource
{
	/**
	 * Negative, so it can never equal a non-negative id.
	 */
	static final int NO_ID = -1;
	
	public abstract int getId();
	
	public abstract void setId(int id);
	
	public abstract String getName();
	
	/**
	 * Whether this resource is still active.
	 */
	public abstract boolean isActive();
}
