package com.syratec.core.db.replication;

import com.syratec.core.db.SQLUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * The Class ReplicationUtils.
 */
public class ReplicationUtils {
	
	/** The Constant logger. */
	private static final Logger logger = LogManager.getLogger(ReplicationUtils.class);
	
	/** The Constant SHOW_MASTER_STATUS. */
	private final static String SHOW_MASTER_STATUS = "SHOW MASTER STATUS";
	
	/** The Constant SHOW_SLAVE_STATUS. */
	private final static String SHOW_SLAVE_STATUS  = "SHOW SLAVE STATUS";
	
	/**
	 * Gets the master replication position.
	 *
	 * @param conn the conn
	 * @return the master replication position
	 * @throws SQLException the SQL exception
	 */
	public static MasterReplicationPosition getMasterReplicationPosition(Connection conn) throws SQLException {
		logger.entry("getMasterReplicationPosition", conn);
		
		if ( conn == null ) {
			return null;
		}
		
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(SHOW_MASTER_STATUS);

			if ( rs != null && rs.next() ) {
				return logger.exit( new MasterReplicationPosition( rs.getString("File"), rs.getLong("Position") ) );
			}
			
			return logger.exit( null );
		} finally {
			SQLUtil.safelyClose( rs );
			SQLUtil.safelyClose( stmt );
		}
	}

	/**
	 * Gets the replication delay.
	 *
	 * @param conn the conn
	 * @return the replication delay
	 * @throws SQLException the SQL exception
	 */
	public static Long getReplicationDelay( Connection conn ) throws SQLException {
		logger.entry( "getReplicationDelay", conn );
		
		// A null connection returns null without querying. checkAndWaitForReplication reads that
		// as no delay and answers true.
		if ( conn == null ) {
			return null;
		}
		
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery( SHOW_SLAVE_STATUS );

			// No row means the server reports no replica status, so null is returned rather than
			// 0.
			if ( rs != null && rs.next() ) {
				// JDBC getLong gives 0 for SQL NULL, so wasNull tells a NULL Seconds_Behind_Master
				// apart from 0. NULL means replication is not running and is reported as an error.
				long delay = rs.getLong("Seconds_Behind_Master");
				if ( rs.wasNull() ) {
					throw new SQLException( "Seconds_Behind_Master is NULL, replication is not running" );
				}
				return logger.exit(delay);
			}

			return logger.exit( null );
		} finally {
			SQLUtil.safelyClose( rs );
			SQLUtil.safelyClose( stmt );
		}
	}

	/**
	 * Check and wait for replication.
	 *
	 * @param conn the conn
	 * @param timeoutInSeconds the timeout in seconds
	 * @return true, if successful
	 * @throws SQLException the SQL exception
	 */
	public static boolean checkAndWaitForReplication( Connection conn, int timeoutInSeconds ) throws SQLException {
		logger.entry( "checkAndWaitForReplication", conn, Integer.valueOf(timeoutInSeconds) );

		Long replicationDelay = getReplicationDelay( conn );
	
		// A null or 0 delay skips the wait and succeeds at once. SQLExceptions from the two status
		// queries propagate, while one from the wait below is only logged.
		if ( replicationDelay != null && replicationDelay > 0 ) {
			MasterReplicationPosition pos = getMasterReplicationPosition( conn );
			
			if (pos != null) {
				StringBuilder sql = new StringBuilder( "select master_pos_wait(" )
					.append( "'" ).append( pos.getFile() ).append( "', " )
					.append( pos.getPosition() ).append( ", " )
					.append( timeoutInSeconds )
					.append( ")" );
				
				logger.info( "checkAndWaitForReplication-sql:{}", sql );
				
				Statement stmt = null;
				ResultSet rs = null;
	
				try {
					stmt = conn.createStatement();
					rs = stmt.executeQuery( sql.toString() );
	
					if ( rs != null && rs.next() ) {					
						Long waitResult = rs.getLong( 1 );
						// master_pos_wait returns NULL on error and -1 on timeout. Only a result
						// of 0 or more counts as caught up.
						if ( rs.wasNull() ) {
							waitResult = null;
						}
					
						logger.info( "mysql replication waitResult:{}", waitResult );
					
						return logger.exit( waitResult != null && waitResult >= 0 );
					}
				} catch (SQLException ex) {
					logger.error( "Unable to wait for mysql master replication position.", ex );
				} finally {
					SQLUtil.safelyClose( rs );
					SQLUtil.safelyClose( stmt );
				}
			} else {
				logger.warn( "Unable to find Master Replication Position" );
			}
		} else {
			logger.info( "NO Replication Delay" );
			
			return logger.exit( true );
		}
		
		// Reached when no master position is found, or when the wait query returns no row or
		// throws.
		return logger.exit( false );
	}

	/**
	 * Wait for replication.
	 *
	 * @param conn the conn
	 * @param replCheckConfig the repl check config
	 * @return true, if successful
	 */
	public static boolean waitForReplication( Connection conn, ReplicationDelayCheckConfig replCheckConfig ) {
		// If either argument is null, this returns false without waiting.
		if ( conn != null && replCheckConfig != null ) {
			return waitForReplication( conn, replCheckConfig.getTimeoutInSeconds()
															, replCheckConfig.getMaxWaitingTimeSeconds() );
		}
		
		return false;
	}
		/**
		 * Wait for replication.
		 *
		 * @param conn the conn
		 * @param timeoutInSeconds the timeout in seconds
		 * @param maxWaitingTimeSeconds the max waiting time seconds
		 * @return true, if successful
		 */
		public static boolean waitForReplication( final Connection conn, final int timeoutInSeconds, int maxWaitingTimeSeconds ) {
		// The single-element array lets the anonymous task hand its result back. It stays FALSE if
		// the task throws or has not finished.
		final Boolean[] result = new Boolean[] { Boolean.FALSE };
		ExecutorService executor = Executors.newSingleThreadExecutor( new CustomizableThreadFactory( "ru-wait-for-replication-" ) );
		
		try {
			// The check runs on its own thread, so maxWaitingTimeSeconds bounds the caller even if
			// the server wait runs longer. A new executor and thread are created on every call.
			executor.execute( 
					new Runnable() {
						/* (non-Javadoc)
						 * @see java.lang.Runnable#run()
						 */
						@Override
						public void run() {
							try {
								result[0] = checkAndWaitForReplication( conn, timeoutInSeconds );
							} catch (SQLException e) {
								logger.catching(e);
							}
						}
					}
			);

		    executor.shutdown();
		
		    // shutdown still lets the submitted task run. If the task is not done in time,
		    // shutdownNow interrupts it, the connection is aborted, so the pool drops it instead of
		    // handing it on while the query still runs, and the current value of result[0] is returned.
		    if ( !executor.awaitTermination( maxWaitingTimeSeconds, TimeUnit.SECONDS ) ) {
		        executor.shutdownNow();
		        conn.abort( Runnable::run );
		    } 
		} catch ( InterruptedException e ) {
			// Being interrupted while waiting counts as not caught up.
			return false;
		} catch ( SQLException e ) {
			logger.catching( e );
		}

		return result[0];
	}
}
