/*
 * Turns each management-service operation into one blocking HTTP request and maps the reply back
 * to Java objects. Requests go to the base URL held by ClientContext with "/mgmt" appended, and a
 * fresh Jackson ObjectMapper handles each call. Each public method runs the same sequence: build
 * the path from its arguments, attach a JSON body for POST and PUT calls, stamp a txId header,
 * time only the execute call and log the nanoseconds, then branch on the status code. A status
 * equal to Constants.F9_EXCEPTION_HTTP_STATUS_CODE is read through getResponse and rethrown as an
 * F9RuntimeException carrying the server's code and message. Calls that return data accept only
 * 200 and parse the body; void calls accept only 204 and read nothing. Any other status, and any
 * IOException, also ends in an F9RuntimeException.
 */
package com.syratec.svc.mgmt.rs.client;

import com.syratec.core.data.DataStoreData;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.stat.MetricConfig;
import com.syratec.core.stat.StatLite;
import com.syratec.core.throttle.ThrottleConfigInfo;
import com.syratec.core.throttle.ThrottleServiceInfo;
import com.syratec.svc.base.context.ClientContext;
import com.syratec.svc.base.excp.F9ExceptionDetailWrapper;
import com.syratec.svc.base.excp.Five9ExceptionDetail;
import com.syratec.svc.base.util.Constants;
import com.syratec.svc.mgmt.data.UserLite;
import com.syratec.svc.mgmt.interfaces.IMgmtService;
import com.syratec.svc.sat.data.Farm;
import com.syratec.svc.sat.data.FarmDomains;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Has no instance fields. Each call builds its own mapper, request and response handling, so
 * nothing carries over from one call to the next except the static logger and whatever
 * ClientContext supplies.
 */
public class MgmtServiceHttpClient implements IMgmtService {
	
	/**
	 * One logger serves every operation. Info lines have the form "MgmtService
	 * <operation>,<nanoseconds>", for example "MgmtService getFarms,1532000" for a call whose
	 * execute step took 1.532 ms. Error lines carry the raw error body from the server.
	 */
	private static final Logger logger = LogManager.getLogger(MgmtServiceHttpClient.class.getName());

	/**
	 * Reads the whole response body as UTF-8 text, line by line, and joins the lines with no
	 * separator, so a body split as "{\"a\":" and "1}" comes back as "{\"a\":1}". Valid JSON
	 * cannot hold a raw line break inside a string, so dropping the breaks never changes what the
	 * mapper parses afterwards. The content stream is read to its end, so each caller reads a
	 * given response through here only once. An IOException propagates to the caller, whose catch
	 * turns it into an error with code 0.
	 */
	private String getResponse(HttpResponse res) throws IllegalStateException, IOException {
        // The charset is fixed to UTF-8. Any charset declared in the response headers is not
        // consulted.
        BufferedReader rd = new BufferedReader(new InputStreamReader(res.getEntity().getContent(), "UTF-8"));         
        StringBuffer result = new StringBuffer();
        String line = "";
        // readLine returns null only at the end of the stream, which ends the loop. An empty body
        // therefore yields an empty string.
        while ((line = rd.readLine()) != null) {
        	result.append(line);
        }
        return result.toString();
	}
	
	/**
	 * Sends the org ids as a JSON array in a POST to "/orgs/log_levels" and returns the map parsed
	 * from a 200 reply. The id list travels in the request body rather than the URL. For example,
	 * ids o1 and o2 are sent as ["o1","o2"], and a reply of {"o1":"DEBUG"} becomes a one-entry
	 * map. setOrgsLogLevel writes to the same path with PUT.
	 */
	@Override
	public Map<String,String> getOrgsLogLevel( Collection<String> orgIds) {
		try {
			// The mapper is built on every call with default settings. It serializes the request
			// and parses either the error detail or the success body.
			ObjectMapper mapper = new ObjectMapper();
			// The base URL is fetched from ClientContext on every call rather than kept in this
			// class. The HTTP client used for execute is fetched from the same context separately,
			// further down.
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/orgs/log_levels";
			// queryParams is always empty, so the final URL is the base, then "/mgmt", then the
			// path. A base B gives B/mgmt/orgs/log_levels.
			String queryParams = "";
			HttpPost request = new HttpPost(url + path + queryParams);
			// Jackson writes the collection as a JSON array. An empty collection is sent as [] and
			// a null one as the JSON literal null.
			String reqJson = mapper.writeValueAsString(orgIds);
			request.setEntity(new StringEntity(reqJson, "UTF-8"));
			// Marks the body as JSON for the server; every POST and PUT here sets this header the
			// same way.
			request.setHeader("Content-Type", "application/json");
			
			//logging  
			long timer = System.nanoTime();
			// The txId is the thread name followed directly by a nanoTime reading, with no
			// separator. For example, thread "pool-1-thread-2" at reading 987654321 gives
			// "pool-1-thread-2987654321". This reading is separate from timer because nanoTime is
			// called again.
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			// The logged figure is in nanoseconds, so 2500000 means 2.5 ms.
			logger.info("MgmtService getOrgsLogLevel," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode();
	        // The error status is tested before the success status, and this is the only branch
	        // that reads the body before throwing. The body is expected to hold a JSON-wrapped
	        // exception detail.
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	// If the error body is not a valid wrapper, readValue throws an IOException. The
	        	// catch at the end then turns it into an error with code 0, and the server text
	        	// survives only in the error log line above.
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	// A code of -1 selects the message-only constructor. Every other code, 0 included,
	        	// goes to the constructor that takes both the code and the message.
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	// The HTTP status becomes the error code: a 500 reply throws with code 500 and the
	        	// fixed text "Error Code recieved.". The body is discarded unread on this path.
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        // Reached only on 200. The body is read in full and handed to the mapper as one
	        // string.
	        String result = getResponse(response);
	        // The anonymous TypeReference subclass keeps the Map<String,String> type arguments at
	        // runtime, which Jackson needs to build the map. The reply must be a JSON object. A
	        // body of JSON null makes the method return null rather than an empty map.
	        return (mapper.readValue(result, 
	        							  new TypeReference<Map<String, String>>()
	        							  {}));
			
		} catch (IOException e) {
			// F9RuntimeException is unchecked and cannot be an IOException, so the errors thrown
			// above pass through this catch untouched. Only I/O, serialization and parse failures
			// arrive here, and they are wrapped with code 0 and the original exception as cause.
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * Issues a GET to "/farms/" with the trailing slash and no body, so no Content-Type is set. A
	 * 200 reply must be a JSON array of Farm objects. An empty array gives an empty collection.
	 */
	@Override
	public Collection<Farm> getFarms() {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/farms/";
			String queryParams = "";
			// With no body and no query string, the request is fully described by its URL, which
			// ends in "/mgmt/farms/".
			HttpGet request = new HttpGet(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService getFarms," + (endTimer-timer));
			
	        int status = response.getStatusLine().getStatusCode();
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	// EntityUtils.consume reads any remaining content and closes the stream. This lets
	        	// the client release the connection for reuse even though the body is not used.
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        // Each Farm is built from one array element in the reply.
	        return (mapper.readValue(result, 
	        							  new TypeReference<Collection<Farm>>()
	        			{}));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * POSTs the user ids to "/users/log_levels/reset" and reads nothing back. The user-level
	 * methods map to shared paths: getUsersLogLevel POSTs to "/users/log_levels" and
	 * setUsersLogLevel PUTs to it.
	 */
	@Override
	public void resetUsersLogLevel( Collection<String> userIds) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/users/log_levels/reset";
			String queryParams = "";
			HttpPost request = new HttpPost(url + path + queryParams);
			// The ids go out as a JSON array in the same form getUsersLogLevel sends them.
			String reqJson = mapper.writeValueAsString(userIds);
			request.setEntity(new StringEntity(reqJson, "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService resetUsersLogLevel," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_NO_CONTENT) { //unexpected, unknown exception 
	        	// Success here is 204 only. A 200 reply, even one with a body, lands on this path
	        	// and throws with code 200.
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
			
		} catch (IOException e) {
			// Serialization failures of the id collection and I/O failures during execute both end
			// here with code 0.
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * GETs "/farms/{farmId}/loggedInUsers" and returns full UserLite objects for the whole farm.
	 * By contrast, getLoggedInUsers narrows the request to one org and returns plain strings.
	 */
	@Override
	public List<UserLite> getAllDomainUsers(String farmId) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			// farmId is placed into the path as it is. It must already be valid as a URL path
			// segment, and a null farmId becomes the text "null" in the URL.
			String path = "/farms/" + farmId + "/loggedInUsers";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService getAllDomainUsers," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        // The list keeps the element order of the JSON array in the reply.
	        return (mapper.readValue(result, 
	        							  new TypeReference<List<UserLite>>()
	        									  {}));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}
	
	/**
	 * POSTs to "/global_log_level/reset" with no arguments and accepts only 204.
	 */
	@Override
	public void resetGlobalLogLevel() {
		try {
			// The mapper is needed only if the error branch has to parse an exception detail,
			// because no request body is serialized here.
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/global_log_level/reset";
			String queryParams = "";
			HttpPost request = new HttpPost(url + path + queryParams);
			// The body is a zero-length string but still carries the JSON Content-Type header.
			// Calls that serialize a null collection send the four-character literal null instead.
			String reqJson = "";
			request.setEntity(new StringEntity(reqJson, "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService resetGlobalLogLevel," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_NO_CONTENT) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * Both ids go into the path, farm first and then org. farmId "f1" and orgId "o2" give
	 * "/farms/f1/orgs/o2/loggedInUsers". The parameters arrive in the opposite order, orgId first.
	 */
	@Override
	public Set<String> getLoggedInUsers(String orgId, String farmId) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/farms/" + farmId + "/orgs/" + orgId + "/loggedInUsers";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService getLoggedInUsers," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        // Parsing into a Set collapses repeated strings, so a reply of ["u1","u1"] yields a
	        // one-element set.
	        return (mapper.readValue(result, 
	        							  new TypeReference<Set<String>>()
	        			{}));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * Reads one value from the named data store under the "keyAsLong" form of the key. The key is
	 * passed as text, and no numeric check is made here before it goes into the URL.
	 */
	@Override
	public String getDataByLongKey( String dataStoreName,  String key, String farmId) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			// Farm "f1", store "s" and key "42" give "/farms/f1/dataStores/s/data/keyAsLong/42".
			// The trailing empty string adds nothing.
			String path = "/farms/" + farmId + "/dataStores/" + dataStoreName + "/data/keyAsLong/" + key + "";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService getDataByLongKey," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        // The reply is parsed as a JSON string, so it must be quoted: a body of "\"abc\""
	        // returns abc. An unquoted abc is not valid JSON and surfaces as an error with code 0.
	        return (mapper.readValue(result, 
	        							  String.class));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * Sends a DELETE to "/throttling/configurations/{key}" and accepts only 204.
	 * updateThrottleConfigInfo PUTs to the same path, so the verb alone separates removal from
	 * update.
	 */
	@Override
	public void deleteThrottleConfigInfo( String key) {
		try {
			// No request body is written here. The mapper serves only the error branch.
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/throttling/configurations/" + key + "";
			String queryParams = "";
			HttpDelete request = new HttpDelete(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService deleteThrottleConfigInfo," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_NO_CONTENT) { //unexpected, unknown exception 
	        	// Drains the unused reply before throwing, as in every other method.
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * GETs "/throttling/configurations", the same path addThrottleConfigInfo POSTs to. The verb
	 * separates listing from adding.
	 */
	@Override
	public Collection<ThrottleConfigInfo> getThrottleConfigurations() {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/throttling/configurations";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService getThrottleConfigurations," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        // Each ThrottleConfigInfo is built from one element of the reply array. An empty array
	        // yields an empty collection.
	        return (mapper.readValue(result, 
	        							  new TypeReference<Collection<ThrottleConfigInfo>>()
	        			{}));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * Sends a DELETE to "/farms/{farmId}/stats/configs/{configKey}" and accepts only 204. The path
	 * is shared with getMetric (GET) and setMetric (PUT). configKey arrives first, but the path
	 * puts the farm first.
	 */
	@Override
	public void deleteMetric( String configKey, String farmId) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			// Farm "f1" and key "k" give "/farms/f1/stats/configs/k".
			String path = "/farms/" + farmId + "/stats/configs/" + configKey + "";
			String queryParams = "";
			HttpDelete request = new HttpDelete(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService deleteMetric," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_NO_CONTENT) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * POSTs the config as JSON and returns a new object parsed from the 200 reply, not the
	 * argument. Any field the server fills in or changes appears only in the returned object, and
	 * the argument is left as it was.
	 */
	@Override
	public ThrottleConfigInfo addThrottleConfigInfo( ThrottleConfigInfo throttleConfigInfo) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/throttling/configurations";
			String queryParams = "";
			HttpPost request = new HttpPost(url + path + queryParams);
			// The object is written through its Jackson-visible properties. A null argument is
			// sent as the JSON literal null.
			String reqJson = mapper.writeValueAsString(throttleConfigInfo);
			request.setEntity(new StringEntity(reqJson, "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService addThrottleConfigInfo," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	// This endpoint returns a body, so only 200 counts as success. A 201 reply also
	        	// lands here and throws with code 201.
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        return (mapper.readValue(result, 
	        							  ThrottleConfigInfo.class));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * PUTs a new level to "/global_log_level" and accepts only 204. getGlobalLogLevel reads the
	 * same path with GET.
	 */
	@Override
	public void setGlobalLogLevel( String level) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/global_log_level";
			String queryParams = "";
			HttpPut request = new HttpPut(url + path + queryParams);
			// The level is serialized as a JSON string, quotes included: DEBUG is sent as
			// "\"DEBUG\"", not as bare text. getGlobalLogLevel parses its reply the same way.
			String reqJson = mapper.writeValueAsString(level);
			request.setEntity(new StringEntity(reqJson, "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService setGlobalLogLevel," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_NO_CONTENT) { //unexpected, unknown exception 
	        	// A 200 reply is not success here and throws with code 200.
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		}

	/**
	 * POSTs the user ids to "/users/log_levels" and returns the map from the 200 reply.
	 * setUsersLogLevel PUTs to the same path, so POST reads levels here and PUT writes them.
	 */
	@Override
	public Map<String,String> getUsersLogLevel( Collection<String> userIds) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/users/log_levels";
			String queryParams = "";
			HttpPost request = new HttpPost(url + path + queryParams);
			// An empty collection is sent as [], and the server's answer to it is parsed like any
			// other reply.
			String reqJson = mapper.writeValueAsString(userIds);
			request.setEntity(new StringEntity(reqJson, "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService getUsersLogLevel," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        // The reply must be a JSON object of string pairs, parsed through the same
	        // TypeReference pattern as getOrgsLogLevel.
	        return (mapper.readValue(result, 
	        							  new TypeReference<Map<String,String>>()
	        			{}));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * GETs "/throttling/services" and returns a collection of ThrottleServiceInfo. The method
	 * takes no arguments, so the URL is always the same.
	 */
	@Override
	public Collection<ThrottleServiceInfo> getThrottledServices() {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/throttling/services";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService getThrottledServices," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        // A reply of JSON null makes the method return null; an empty array returns an empty
	        // collection.
	        return (mapper.readValue(result, 
	        							  new TypeReference<Collection<ThrottleServiceInfo>>()
	        			{}));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * Reads a value stored under a two-part key. Farm "f1", store "s" and keys "a" and "b" give
	 * "/farms/f1/dataStores/s/data/key1/a/key2/b".
	 */
	@Override
	public String getData( String dataStoreName,  String key, String key2, String farmId) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/farms/" + farmId + "/dataStores/" + dataStoreName + "/data/key1/" + key + "/key2/" + key2 + "";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			// Logs under the same "getData" label as the single-key overload, so timing lines from
			// the two overloads share that label.
			logger.info("MgmtService getData," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        // The body must be a JSON string literal, as in getDataByLongKey: "\"v\"" returns v.
	        return (mapper.readValue(result, 
	        							  String.class));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * GETs "/farms/{farmId}/stats/configs/{configKey}" and returns one MetricConfig parsed from
	 * the 200 reply.
	 */
	@Override
	public MetricConfig getMetric( String configKey, String farmId) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/farms/" + farmId + "/stats/configs/" + configKey + "";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService getMetric," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        // The mapper runs with Jackson's default settings, under which a property in the reply
	        // that MetricConfig cannot take makes readValue fail. That failure surfaces as an
	        // error with code 0.
	        return (mapper.readValue(result, 
	        							  MetricConfig.class));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * PUTs the config to "/throttling/configurations/{key}" and returns the object parsed from the
	 * 200 reply. The key in the path picks the target on its own, separately from anything inside
	 * the serialized body.
	 */
	@Override
	public ThrottleConfigInfo updateThrottleConfigInfo( String key, ThrottleConfigInfo throttleConfigInfo) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/throttling/configurations/" + key + "";
			String queryParams = "";
			HttpPut request = new HttpPut(url + path + queryParams);
			// The whole object is sent, serialized the same way as in addThrottleConfigInfo.
			String reqJson = mapper.writeValueAsString(throttleConfigInfo);
			request.setEntity(new StringEntity(reqJson, "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService updateThrottleConfigInfo," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	// Only 200 is success here. A 204 reply lands on this path and throws with code
	        	// 204, because this call expects a body back.
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        return (mapper.readValue(result, 
	        							  ThrottleConfigInfo.class));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * PUTs the metric config to "/farms/{farmId}/stats/configs/{configKey}" and accepts only 204.
	 * No updated copy comes back, unlike updateThrottleConfigInfo, which expects 200 and returns
	 * one.
	 */
	@Override
	public void setMetric( String configKey, MetricConfig metricConfig, String farmId) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/farms/" + farmId + "/stats/configs/" + configKey + "";
			String queryParams = "";
			HttpPut request = new HttpPut(url + path + queryParams);
			// A null metricConfig is sent as the JSON literal null.
			String reqJson = mapper.writeValueAsString(metricConfig);
			request.setEntity(new StringEntity(reqJson, "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService setMetric," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_NO_CONTENT) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * GETs "/farms/{farmId}/stats/", with the trailing slash, and returns the list of StatLite
	 * from the 200 reply in the order of the JSON array.
	 */
	@Override
	public List<StatLite> getStats( String farmId) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/farms/" + farmId + "/stats/";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService getStats," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        return (mapper.readValue(result, 
	        							  new TypeReference<List<StatLite>>()
	        										  {}));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * PUTs the whole map to "/users/log_levels" and accepts only 204. For example, the map u1 to
	 * DEBUG is sent as {"u1":"DEBUG"}.
	 */
	@Override
	public void setUsersLogLevel( Map<String, String> logLevels) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/users/log_levels";
			String queryParams = "";
			HttpPut request = new HttpPut(url + path + queryParams);
			// Keys appear in the JSON in the map's own iteration order. An empty map is sent as
			// {}.
			String reqJson = mapper.writeValueAsString(logLevels);
			request.setEntity(new StringEntity(reqJson, "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService setUsersLogLevel," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_NO_CONTENT) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * Reads a value under a single key at
	 * "/farms/{farmId}/dataStores/{dataStoreName}/data/key/{key}". The segment is "key", distinct
	 * from the "keyAsLong" segment getDataByLongKey uses, even though both take the key as a
	 * String.
	 */
	@Override
	public String getData( String dataStoreName,  String key, String farmId) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/farms/" + farmId + "/dataStores/" + dataStoreName + "/data/key/" + key + "";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService getData," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        // A quoted JSON string in the reply is returned without its quotes. A JSON null body
	        // returns null.
	        return (mapper.readValue(result, 
	        							  String.class));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * POSTs the org ids to "/orgs/log_levels/reset" and accepts only 204. It has the same shape as
	 * resetUsersLogLevel, applied to orgs.
	 */
	@Override
	public void resetOrgsLogLevel( Collection<String> orgIds) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/orgs/log_levels/reset";
			String queryParams = "";
			HttpPost request = new HttpPost(url + path + queryParams);
			// The ids are sent as a JSON array, exactly as getOrgsLogLevel sends them.
			String reqJson = mapper.writeValueAsString(orgIds);
			request.setEntity(new StringEntity(reqJson, "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService resetOrgsLogLevel," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_NO_CONTENT) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * GETs "/farms/{farmId}/orgs" but parses a single FarmDomains object rather than a collection,
	 * so the reply must be a JSON object.
	 */
	@Override
	public FarmDomains getFarmDomains( String farmId) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/farms/" + farmId + "/orgs";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService getFarmDomains," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        // Properties in the reply are matched to FarmDomains with the mapper's default rules.
	        return (mapper.readValue(result, 
	        							  FarmDomains.class));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * GETs "/farms/{farmId}/users/{username}" and returns a list of DataStoreData. Like farmId,
	 * the username goes into the path as it is and must be valid as a path segment.
	 */
	@Override
	public List<DataStoreData> getAllUserData( String farmId, String username) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/farms/" + farmId + "/users/" + username + "";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService getAllUserData," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        // The list keeps the order of the reply array. An empty array returns an empty list.
	        return (mapper.readValue(result, 
	        							  new TypeReference<List<DataStoreData>>()
	        										  {}));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * GETs "/global_log_level" and parses the reply as a JSON string, matching the quoted form
	 * setGlobalLogLevel sends. A body of "\"INFO\"" returns INFO.
	 */
	@Override
	public String getGlobalLogLevel() {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/global_log_level";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService getGlobalLogLevel," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        // An unquoted level in the reply is not valid JSON and ends as an error with code 0.
	        return (mapper.readValue(result, 
	        							  String.class));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * GETs "/farms/{farmId}/stats/configs" with no key and returns every metric config for the
	 * farm. getMetric appends a key to the same path to fetch just one.
	 */
	@Override
	public List<MetricConfig> getAllMetric( String farmId) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/farms/" + farmId + "/stats/configs";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService getAllMetric," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_OK) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
	        
	        String result = getResponse(response);
	        // The list follows the order of the reply array.
	        return (mapper.readValue(result, 
	        							  new TypeReference<List<MetricConfig>>()
	        			{}));
			
		} catch (IOException e) {
			throw new F9RuntimeException(0L, e);
		} 		
	}

	/**
	 * PUTs the org-to-level map to "/orgs/log_levels" and accepts only 204. getOrgsLogLevel POSTs
	 * org ids to the same path to read the levels back.
	 */
	@Override
	public void setOrgsLogLevel( Map<String, String> logLevels) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String url = ClientContext.getClientContext().getUrl() + "/mgmt";

			String path = "/orgs/log_levels";
			String queryParams = "";
			HttpPut request = new HttpPut(url + path + queryParams);
			// Each map entry becomes one JSON property, so o1 to WARN is sent as {"o1":"WARN"}.
			String reqJson = mapper.writeValueAsString(logLevels);
			request.setEntity(new StringEntity(reqJson, "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			
			//logging  
			long timer = System.nanoTime();
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
			HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("MgmtService setOrgsLogLevel," + (endTimer-timer));
			
			int status = response.getStatusLine().getStatusCode(); 
	        if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) { //expected 
	        	String result = getResponse(response);
	        	logger.error("Exception response : " + result);
	        	Five9ExceptionDetail exception = (mapper.readValue(result, 
	        			F9ExceptionDetailWrapper.class)).getFive9ExceptionDetail();
	        	if (exception.getErrorCode()==-1) {
	        		throw new F9RuntimeException(exception.getMessage());
				}
	        	throw new F9RuntimeException(exception.getErrorCode(),
	        								 exception.getMessage());
	        } else if (status != HttpStatus.SC_NO_CONTENT) { //unexpected, unknown exception 
	        	EntityUtils.consume(response.getEntity());
	        	throw new F9RuntimeException(Long.valueOf(status).longValue(),
	        								 "Error Code recieved.");
	        } 
			
		} catch (IOException e) {
			// As in every method here, only I/O and JSON failures reach this catch, and they are
			// wrapped with code 0.
			throw new F9RuntimeException(0L, e);
		} 		
	}
	
}
