/*
 * Picks a connection for the MySQL load-balanced driver by walking the configured hosts in list
 * order and using the first host that is not on the proxy's global blacklist. It does not spread
 * load. For that host it reuses a live connection or opens a new one. If opening fails with an
 * error the proxy treats as failover-worthy, the host is blacklisted and the walk moves on. Any
 * other error is rethrown.
 */
package com.syratec.db.connector;

import com.mysql.cj.jdbc.ConnectionImpl;
import com.mysql.cj.jdbc.JdbcConnection;
import com.mysql.cj.jdbc.exceptions.SQLError;
import com.mysql.cj.jdbc.ha.BalanceStrategy;
import com.mysql.cj.jdbc.ha.LoadBalancedConnectionProxy;

import java.lang.reflect.InvocationHandler;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LinearBalanceStrategy implements BalanceStrategy
{
   private static final Logger	log	= LogManager.getLogger( LinearBalanceStrategy.class );

   public LinearBalanceStrategy()
   {
      log.debug( "Create" );
   }

   /**
    * Flattens an exception and its cause chain into one line, with each cause appended as CAUSED
    * BY [..], for the blacklist warning.
    */
   private static String getExceptionInfo( Throwable e )
   {
      StringBuilder out = new StringBuilder( 256 );
      out.append( '[' ).append( e ).append( ']' );

      for ( e = e.getCause(); e != null; e = e.getCause() )
      {
         out.append( " CAUSED BY [" ).append( e ).append( ']' );
      }

      return out.toString();
   }

   @Override
   public JdbcConnection pickConnection(
      InvocationHandler proxy, List< String > configuredHosts, Map< String, JdbcConnection > liveConnections, long[] responseTimes, int numRetries
   ) throws SQLException {
      // The proxy's blacklist and connection factory are needed below, so any other invocation
      // handler is rejected up front.
      if ( !( proxy instanceof LoadBalancedConnectionProxy ) )
      {
         throw SQLError.createSQLException( proxy + " is not instanceof LoadBalancedConnectionProxy", null );
      }

      LoadBalancedConnectionProxy loadBalancedConnectionProxy = ( LoadBalancedConnectionProxy )proxy;
      int                         numHosts                    = configuredHosts.size();
      if ( numHosts == 0 )
      {
         throw SQLError.createSQLException( "No hosts configured", null );
      }

      // Hosts are tried in list order, so the first host is preferred whenever it is off the
      // blacklist. For example, with hosts [a, b] and a blacklisted, b is returned.
      for ( int i = 0; i < numHosts; i++ )
      {
         String host = configuredHosts.get( i );
         if ( !loadBalancedConnectionProxy.getGlobalBlacklist().containsKey( host ) )
         {
            JdbcConnection conn = liveConnections.get( host );
            if ( conn != null )
            {
               if ( log.isTraceEnabled() )
               {
                  log.trace( "return liveConnections.get(" + host + "): " + conn );
               }

               return conn;
            }
            else
            {
               try
               {
                  ConnectionImpl newConn = loadBalancedConnectionProxy.createConnectionForHost( host );
                  if ( log.isTraceEnabled() )
                  {
                     log.trace( "return new created conn for Host[" + host + "]: " + newConn );
                  }

                  return newConn;
               }
               catch ( SQLException e )
               {
                  // A failover-class error blacklists the host and the loop continues with the
                  // next one, while any other error ends the pick at once.
                  if ( loadBalancedConnectionProxy.shouldExceptionTriggerFailover( e ) )
                  {
                     log.warn( "Adding Host[" + host + "] to GLOBAL BLACK LIST due to exception :" + getExceptionInfo( e ) );
                     loadBalancedConnectionProxy.addToGlobalBlacklist( host );
                  }
                  else
                  {
                     log.error( "Not triggered exception when creating conn with Host[" + host + "]: " + e, e );
                     throw e;
                  }
               }
            }
         }
      }

      // Reached when every host was already blacklisted or failed over while connecting.
      log.error( "No more alive hosts left to get connection" );
      throw SQLError.createSQLException( "No alive hosts left", null );
   }
}
