package com.syratec.core.db.replication;

/**
 * The Class MasterReplicationPosition.
 */
public class MasterReplicationPosition {
	
	/** The file. */
	private final String file;
	
	/** The position. */
	private final long position;
	
	/** The timestamp. */
	private final long timestamp;
	
	/**
	 * Instantiates a new master replication position.
	 *
	 * @param file the file
	 * @param position the position
	 */
	public MasterReplicationPosition(String file, long position) {
		// Captured once at construction in epoch milliseconds, so it marks when the position was
		// read, not when it is used. All fields are final, so an instance never changes.
		this.file = file;
		this.position = position;
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * Gets the file.
	 *
	 * @return the file
	 */
	public String getFile() {
		return file;
	}

	/**
	 * Gets the position.
	 *
	 * @return the position
	 */
	public long getPosition() {
		return position;
	}
	
	/**
	 * Gets the timestamp.
	 *
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return new StringBuilder( "MasterReplicationPosition [" )
							.append( "file:" ).append( file )
							.append( " position:" ).append( position)
							.append( " timestamp:" ).append( timestamp)
							.append("]")
							.toString();
	}
}
