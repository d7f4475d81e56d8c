/*
 * Exposes management operations (log levels, farms, logged-in users, data stores, metrics and
 * throttling settings) as JSON REST endpoints, and forwards each one to an injected IMgmtService
 * client. Every endpoint takes the same path: it logs the call, throttles it when the session has
 * a user, hands the call to the client, and then calls decrementConcurrency in its finally block.
 * Each GET endpoint also places the stored SearchContext in SearchHandler before delegating, and
 * clears it if the call fails. F9RuntimeException passes through unchanged and any other Throwable
 * is wrapped in one, so callers see only that exception type. Shared state is the one context
 * field plus what SessionHolder, SearchHandler and ThrottleContext hold.
 */
package com.syratec.svc.mgmt.rs;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.data.DataStoreData;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.stat.MetricConfig;
import com.syratec.core.stat.StatLite;
import com.syratec.core.throttle.AppliedPolicy;
import com.syratec.core.throttle.ThrottleConfigInfo;
import com.syratec.core.throttle.ThrottleContext;
import com.syratec.core.throttle.ThrottleKey;
import com.syratec.core.throttle.ThrottlePolicy;
import com.syratec.core.throttle.ThrottleServiceInfo;
import com.syratec.core.throttle.interfaces.IThrottleService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.search.SearchHandler;
import com.syratec.svc.mgmt.data.UserLite;
import com.syratec.svc.mgmt.interfaces.IMgmtService;
import com.syratec.svc.sat.data.Farm;
import com.syratec.svc.sat.data.FarmDomains;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.ext.search.SearchContext;

/**
 * All routes below are relative to /mgmt, so getFarms answers at /mgmt/farms/. JAX-RS ignores a
 * leading slash on a method path, so routes written with and without one resolve the same way.
 * Because the class implements the same IMgmtService interface as the client it wraps, it can
 * stand in wherever that interface is expected.
 */
@Path("/mgmt")
public class MgmtServiceRestImpl extends Object implements IMgmtService, IMgmtServiceStreamingOutput
{

	/**
	 * Standard logger for this class
	 */
	private static final ILogger LOG = Log4jLogger.build("freedom.restapi." + MgmtServiceRestImpl.class.getName());

	/**
	 * One SearchContext shared by every request this instance serves. It is set only through
	 * setSearchContext and read only by the GET endpoints, which pass it to SearchHandler.
	 */
	private SearchContext context;

	/**
	 * The delegate that does the real work for every endpoint. This class adds only logging,
	 * throttling, search-context handling and exception wrapping around each client call.
	 */
	@Resource(name = "mgmtServiceClientImpl")
	private IMgmtService client;

	/**
	 * Used twice per request: throttle runs before delegating, and decrementConcurrency runs
	 * afterwards. Only decrementConcurrency checks it for null.
	 */
	@Resource(name = "throttleServiceImpl")
	private IThrottleService throttleService;


	/**
	 * Replaces any earlier context, so later requests on this instance read the new one.
	 */
	public void setSearchContext(SearchContext context)
	{
		this.context = context;
	}

	public SearchContext getSearchContext()
	{
		return this.context;
	}


	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("orgs/log_levels")
	@Override
	public Map<String,String> getOrgsLogLevel(Collection<String> orgIds) {
		// The '<>' placeholders in the message are filled from the arguments that follow.
		LOG.info("getOrgsLogLevel(orgIds='<>')", orgIds);

		try
		{
			// A call with no session, or a session without a user, skips throttling and still
			// reaches the client.
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				// The key combines a fixed service name, the method name, the caller's org id as
				// text and the user id. Each user of each org is therefore limited separately for
				// each method. For example, user u1 of org 7 is counted under
				// MgmtService/getOrgsLogLevel/7/u1. A null org id makes toString throw inside the
				// try, and that error reaches the caller wrapped.
				ThrottleKey key = new ThrottleKey("MgmtService", "getOrgsLogLevel",
						user.getOrgId().toString(), user.getId());
				// If throttle throws to reject the call, the client is never reached, but the
				// finally block still runs decrementConcurrency.
				throttleService.throttle(key);
			}

			// The client's result is passed through LOG.infoExit, and the caller receives whatever
			// infoExit returns.
			return LOG.infoExit("getOrgsLogLevel returns '<>'", client.getOrgsLogLevel(orgIds));
		}
		catch (F9RuntimeException e)
		{
			// Rethrown as is so that an F9RuntimeException is not wrapped a second time by the
			// catch below.
			throw e;
		}
		catch (Throwable e)
		{
			// Catches checked exceptions, other runtime exceptions and Errors alike, and presents
			// them all as F9RuntimeException.
			throw new F9RuntimeException(e);
		}
		finally
		{
			// Runs on success, on a throttling rejection and on any failure, so counters are
			// released and ThrottleContext is cleared for every request.
			decrementConcurrency();
		}
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/farms/")
	@Override
	public Collection<Farm> getFarms() {
		LOG.info("getFarms()");

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "getFarms",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			// Set after throttling, so a rejected call never publishes the context. The client
			// call on the next line can then read it through SearchHandler.
			SearchHandler.setContext(this.context);
			return LOG.infoExit("getFarms returns '<>'", client.getFarms());
		}
		catch (F9RuntimeException e)
		{
			// Clearing here means a failed call does not leave this request's search context in
			// SearchHandler.
			SearchHandler.clearContext();
			throw e;
		}
		catch (Throwable e)
		{
			SearchHandler.clearContext();
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@POST
	@Produces({MediaType.APPLICATION_JSON })
	@Consumes({MediaType.APPLICATION_JSON })
	@Path("users/log_levels/reset")
	@Override
	public void resetUsersLogLevel(Collection<String> userIds) {
		LOG.info("resetUsersLogLevel(userIds='<>')", userIds);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "resetUsersLogLevel",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			// A void endpoint: nothing is logged on exit and no search context is set.
			client.resetUsersLogLevel(userIds);
		}
		catch (F9RuntimeException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/farms/{farmId}/loggedInUsers")
	@Override
	public List<UserLite> getAllDomainUsers(@PathParam("farmId") String farmId) {
		LOG.info("getAllDomainUsers(farmId='<>')", farmId);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "getAllDomainUsers",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			SearchHandler.setContext(this.context);
			// The path segment is named loggedInUsers, but the call goes to the client's
			// getAllDomainUsers.
			return LOG.infoExit("getAllDomainUsers returns '<>'", client.getAllDomainUsers(farmId));
		}
		catch (F9RuntimeException e)
		{
			SearchHandler.clearContext();
			throw e;
		}
		catch (Throwable e)
		{
			SearchHandler.clearContext();
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("global_log_level/reset")
	@Override
	public void resetGlobalLogLevel() {
		LOG.info("resetGlobalLogLevel()");

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "resetGlobalLogLevel",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			// Takes no arguments, so the only inputs are the caller's session and throttle state.
			client.resetGlobalLogLevel();
		}
		catch (F9RuntimeException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("farms/{farmId}/orgs/{orgId}/loggedInUsers")
	@Override
	public Set<String> getLoggedInUsers(@PathParam("orgId") String orgId, @PathParam("farmId") String farmId) {
		LOG.info("getLoggedInUsers(orgId='<>', farmId='<>')", orgId, farmId);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "getLoggedInUsers",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			SearchHandler.setContext(this.context);
			// Arguments are passed in this method's own order, orgId and then farmId.
			return LOG.infoExit("getLoggedInUsers returns '<>'", client.getLoggedInUsers(orgId, farmId));
		}
		catch (F9RuntimeException e)
		{
			SearchHandler.clearContext();
			throw e;
		}
		catch (Throwable e)
		{
			SearchHandler.clearContext();
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/farms/{farmId}/dataStores/{dataStoreName}/data/keyAsLong/{key}")
	@Override
	public String getDataByLongKey(@PathParam("dataStoreName") String dataStoreName, @PathParam("key") String key, @PathParam("farmId") String farmId) {
		LOG.info("getDataByLongKey(dataStoreName='<>', key='<>', farmId='<>')", dataStoreName, key, farmId);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				// Named tKey because the parameter key already uses that name.
				ThrottleKey tKey = new ThrottleKey("MgmtService", "getDataByLongKey",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(tKey);
			}

			SearchHandler.setContext(this.context);
			return LOG.infoExit("getDataByLongKey returns '<>'", client.getDataByLongKey(dataStoreName, key, farmId));
		}
		catch (F9RuntimeException e)
		{
			SearchHandler.clearContext();
			throw e;
		}
		catch (Throwable e)
		{
			SearchHandler.clearContext();
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	/**
	 * Shares its path with updateThrottleConfigInfo, and only the HTTP method (DELETE or PUT)
	 * decides which one handles a request.
	 */
	@DELETE
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/throttling/configurations/{key}")
	@Override
	public void deleteThrottleConfigInfo(@PathParam("key") String key)
	{
		LOG.info("deleteThrottleConfigInfo(key='<>')", key);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey tKey = new ThrottleKey("MgmtService", "deleteThrottleConfigInfo",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(tKey);
			}

			// The key from the path goes to the client unchanged.
			client.deleteThrottleConfigInfo(key);
		}
		catch (F9RuntimeException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	/**
	 * Same path as addThrottleConfigInfo, with GET listing the configurations and POST adding one.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/throttling/configurations")
	@Override
	public Collection<ThrottleConfigInfo> getThrottleConfigurations()
	{
		LOG.info("getThrottleConfigurations()");

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey tKey = new ThrottleKey("MgmtService", "getThrottleConfigurations",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(tKey);
			}

			SearchHandler.setContext(this.context);
			// Unlike the farm-scoped endpoints, this takes no farmId, so the client decides the
			// scope of the returned collection.
			return LOG.infoExit("getThrottleConfigurations returns '<>'", client.getThrottleConfigurations());
		}
		catch (F9RuntimeException e)
		{
			SearchHandler.clearContext();
			throw e;
		}
		catch (Throwable e)
		{
			SearchHandler.clearContext();
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	/**
	 * This path template is shared with getMetric (GET) and setMetric (PUT), and the HTTP method
	 * chooses among the three.
	 */
	@DELETE
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/farms/{farmId}/stats/configs/{configKey}")
	@Override
	public void deleteMetric(@PathParam("configKey") String configKey, @PathParam("farmId") String farmId)
	{
		LOG.info("deleteMetric(configKey='<>', farmId='<>')", configKey, farmId);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey tKey = new ThrottleKey("MgmtService", "deleteMetric",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(tKey);
			}

			client.deleteMetric(configKey, farmId);
		}
		catch (F9RuntimeException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/throttling/configurations")
	@Override
	public ThrottleConfigInfo addThrottleConfigInfo(ThrottleConfigInfo throttleConfigInfo)
	{
		LOG.info("addThrottleConfigInfo(throttleConfigInfo='<>')", throttleConfigInfo);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey tKey = new ThrottleKey("MgmtService", "addThrottleConfigInfo",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(tKey);
			}

			// Returns whatever the client returns for the added configuration, not the request
			// object that was sent.
			return LOG.infoExit("addThrottleConfigInfo returns '<>'", client.addThrottleConfigInfo(throttleConfigInfo));
		}
		catch (F9RuntimeException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@PUT
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("global_log_level")
	@Override
	public void setGlobalLogLevel(String level) {
		LOG.info("setGlobalLogLevel(level='<>')", level);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "setGlobalLogLevel",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			client.setGlobalLogLevel(level);
		}
		catch (F9RuntimeException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	/**
	 * POST lets the collection of user ids travel in the request body even though the call only
	 * reads.
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("users/log_levels")
	@Override
	public Map<String,String> getUsersLogLevel(Collection<String> userIds) {
		LOG.info("getUsersLogLevel(userIds='<>')", userIds);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "getUsersLogLevel",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			// The client answers with a map, logged and returned through infoExit.
			return LOG.infoExit("getUsersLogLevel returns '<>'", client.getUsersLogLevel(userIds));
		}
		catch (F9RuntimeException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/throttling/services")
	@Override
	public Collection<ThrottleServiceInfo> getThrottledServices()
	{
		LOG.info("getThrottledServices()");

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey tKey = new ThrottleKey("MgmtService", "getThrottledServices",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(tKey);
			}

			// The throttle key here names getThrottledServices itself, so calls that list the
			// throttled services are limited like any other endpoint.
			SearchHandler.setContext(this.context);
			return LOG.infoExit("getThrottledServices returns '<>'", client.getThrottledServices());
		}
		catch (F9RuntimeException e)
		{
			SearchHandler.clearContext();
			throw e;
		}
		catch (Throwable e)
		{
			SearchHandler.clearContext();
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	/**
	 * This two-key overload throttles under the same method name, getData, as the one-key overload
	 * below. Both therefore share one key such as MgmtService/getData/7/u1 for the same caller.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/farms/{farmId}/dataStores/{dataStoreName}/data/key1/{key}/key2/{key2}")
	@Override
	public String getData(@PathParam("dataStoreName") String dataStoreName,	@PathParam("key") String key, @PathParam("key2") String key2, @PathParam("farmId") String farmId) {
		LOG.info("getData(dataStoreName='<>', key='<>', key2='<>', farmId='<>')", dataStoreName, key, key2, farmId);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey tKey = new ThrottleKey("MgmtService", "getData",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(tKey);
			}

			SearchHandler.setContext(this.context);
			// Four arguments are passed, in the order dataStoreName, key, key2, farmId, which
			// selects the client's two-key getData.
			return LOG.infoExit("getData returns '<>'", client.getData(dataStoreName, key, key2, farmId));
		}
		catch (F9RuntimeException e)
		{
			SearchHandler.clearContext();
			throw e;
		}
		catch (Throwable e)
		{
			SearchHandler.clearContext();
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/farms/{farmId}/stats/configs/{configKey}")
	@Override
	public MetricConfig getMetric(@PathParam("configKey") String configKey, @PathParam("farmId") String farmId) {
		LOG.info("getMetric(configKey='<>', farmId='<>')", configKey, farmId);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey tKey = new ThrottleKey("MgmtService", "getMetric",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(tKey);
			}

			SearchHandler.setContext(this.context);
			return LOG.infoExit("getMetric returns '<>'", client.getMetric(configKey, farmId));
		}
		catch (F9RuntimeException e)
		{
			SearchHandler.clearContext();
			throw e;
		}
		catch (Throwable e)
		{
			SearchHandler.clearContext();
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@PUT
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/throttling/configurations/{key}")
	@Override
	public ThrottleConfigInfo updateThrottleConfigInfo(@PathParam("key") String key, ThrottleConfigInfo throttleConfigInfo)
	{
		LOG.info("updateThrottleConfigInfo(key='<>', throttleConfigInfo='<>')", key, throttleConfigInfo);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey tKey = new ThrottleKey("MgmtService", "updateThrottleConfigInfo",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(tKey);
			}

			// Returns the client's view of the updated configuration.
			return LOG.infoExit("updateThrottleConfigInfo returns '<>'", client.updateThrottleConfigInfo(key, throttleConfigInfo));
		}
		catch (F9RuntimeException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@PUT
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/farms/{farmId}/stats/configs/{configKey}")
	@Override
	public void setMetric(@PathParam("configKey") String configKey, MetricConfig metricConfig, @PathParam("farmId") String farmId) {
		LOG.info("setMetric(configKey='<>', metricConfig='<>', farmId='<>')", configKey, metricConfig, farmId);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "setMetric",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			// A void write, so no search context is set and nothing is logged on exit.
			client.setMetric(configKey, metricConfig, farmId);
		}
		catch (F9RuntimeException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/farms/{farmId}/stats/")
	@Override
	public List<StatLite> getStats(@PathParam("farmId") String farmId) {
		LOG.info("getStats(farmId='<>')", farmId);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "getStats",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			SearchHandler.setContext(this.context);
			// Returns the client's list of StatLite entries for the farm.
			return LOG.infoExit("getStats returns '<>'", client.getStats(farmId));
		}
		catch (F9RuntimeException e)
		{
			SearchHandler.clearContext();
			throw e;
		}
		catch (Throwable e)
		{
			SearchHandler.clearContext();
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@PUT
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("users/log_levels")
	@Override
	public void setUsersLogLevel(Map<String,String> logLevels) {
		LOG.info("setUsersLogLevel(logLevels='<>')", logLevels);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "setUsersLogLevel",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			client.setUsersLogLevel(logLevels);
		}
		catch (F9RuntimeException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/farms/{farmId}/dataStores/{dataStoreName}/data/key/{key}")
	@Override
	public String getData(@PathParam("dataStoreName") String dataStoreName,	@PathParam("key") String key, @PathParam("farmId") String farmId) {
		LOG.info("getData(dataStoreName='<>', key='<>', farmId='<>')", dataStoreName, key, farmId);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey tKey = new ThrottleKey("MgmtService", "getData",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(tKey);
			}

			SearchHandler.setContext(this.context);
			// Three arguments select the client's one-key getData.
			return LOG.infoExit("getData returns '<>'", client.getData(dataStoreName, key, farmId));
		}
		catch (F9RuntimeException e)
		{
			SearchHandler.clearContext();
			throw e;
		}
		catch (Throwable e)
		{
			SearchHandler.clearContext();
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@POST
	@Produces({MediaType.APPLICATION_JSON })
	@Consumes({MediaType.APPLICATION_JSON })
	@Path("orgs/log_levels/reset")
	@Override
	public void resetOrgsLogLevel(Collection<String> orgIds) {
		LOG.info("resetOrgsLogLevel(orgIds='<>')", orgIds);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "resetOrgsLogLevel",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			client.resetOrgsLogLevel(orgIds);
		}
		catch (F9RuntimeException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON })
	@Consumes({MediaType.APPLICATION_JSON })
	@Path("/farms/{farmId}/orgs")
	@Override
	public FarmDomains getFarmDomains(@PathParam("farmId") String farmId) {
		LOG.info("getFarmDomains(farmId='<>')", farmId);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "getFarmDomains",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			SearchHandler.setContext(this.context);
			return LOG.infoExit("getFarmDomains returns '<>'", client.getFarmDomains(farmId));
		}
		catch (F9RuntimeException e)
		{
			SearchHandler.clearContext();
			throw e;
		}
		catch (Throwable e)
		{
			SearchHandler.clearContext();
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON })
	@Consumes({MediaType.APPLICATION_JSON })
	@Path("/farms/{farmId}/users/{username}")
	@Override
	public List<DataStoreData> getAllUserData(@PathParam("farmId") String farmId, @PathParam("username") String username) {
		LOG.info("getAllUserData(farmId='<>', username='<>')", farmId, username);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "getAllUserData",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			SearchHandler.setContext(this.context);
			return LOG.infoExit("getAllUserData returns '<>'", client.getAllUserData(farmId, username));
		}
		catch (F9RuntimeException e)
		{
			SearchHandler.clearContext();
			throw e;
		}
		catch (Throwable e)
		{
			SearchHandler.clearContext();
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON })
	@Consumes({MediaType.APPLICATION_JSON })
	@Path("global_log_level")
	@Override
	public String getGlobalLogLevel() {
		LOG.info("getGlobalLogLevel()");

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "getGlobalLogLevel",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			SearchHandler.setContext(this.context);
			// Returns the client's level string through infoExit.
			return LOG.infoExit("getGlobalLogLevel returns '<>'", client.getGlobalLogLevel());
		}
		catch (F9RuntimeException e)
		{
			SearchHandler.clearContext();
			throw e;
		}
		catch (Throwable e)
		{
			SearchHandler.clearContext();
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON })
	@Consumes({MediaType.APPLICATION_JSON })
	@Path("/farms/{farmId}/stats/configs")
	@Override
	public List<MetricConfig> getAllMetric(@PathParam("farmId") String farmId) {
		LOG.info("getAllMetric(farmId='<>')", farmId);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "getAllMetric",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			SearchHandler.setContext(this.context);
			return LOG.infoExit("getAllMetric returns '<>'", client.getAllMetric(farmId));
		}
		catch (F9RuntimeException e)
		{
			SearchHandler.clearContext();
			throw e;
		}
		catch (Throwable e)
		{
			SearchHandler.clearContext();
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}

	@PUT
	@Produces({MediaType.APPLICATION_JSON })
	@Consumes({MediaType.APPLICATION_JSON })
	@Path("orgs/log_levels")
	@Override
	public void setOrgsLogLevel(Map<String,String> logLevels) {
		LOG.info("setOrgsLogLevel(logLevels='<>')", logLevels);

		try
		{
			Session s = SessionHolder.getSession();
			if (s != null && s.getUser() != null)
			{
				UserPrincipal user = s.getUser();
				ThrottleKey key = new ThrottleKey("MgmtService", "setOrgsLogLevel",
						user.getOrgId().toString(), user.getId());
				throttleService.throttle(key);
			}

			client.setOrgsLogLevel(logLevels);
		}
		catch (F9RuntimeException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new F9RuntimeException(e);
		}
		finally
		{
			decrementConcurrency();
		}
	}



	/**
	 * Called from the finally block of every endpoint. It releases the concurrency counters named
	 * by the policy recorded in ThrottleContext, then clears that context whatever happens.
	 */
	private void decrementConcurrency()
	{
		// The try/finally makes sure clearContext runs on the early return and also if
		// decrementConcurrency throws.
		try
		{
			AppliedPolicy appliedPolicy = ThrottleContext.getAppliedPolicy();
			// With no recorded policy there is nothing to release. This return still passes
			// through the finally block, so the context is cleared.
			if (appliedPolicy == null)
			{
				return;
			}

			Map<String, ThrottlePolicy> counterKeys = appliedPolicy.getCounterKeys();
			// A null or empty map means no counters were taken, so the throttle service is not
			// called.
			if (counterKeys != null && !counterKeys.isEmpty())
			{
				// Guards against a missing injected service, so cleanup in finally cannot fail
				// with a NullPointerException.
				if (throttleService != null)
				{
					// The whole counter map goes to the throttle service in one call, which
					// releases one concurrency slot per entry.
					throttleService.decrementConcurrency(counterKeys);
				}
			}
		}
		finally
		{
			// Clearing here keeps this request's applied policy from being seen by later work that
			// reads ThrottleContext.
			ThrottleContext.clearContext();
		}
	}
}
