/*
 * Client for the server status service that calls a remote REST endpoint over HTTP. Only getStatus
 * and getChannelStatuses do real work. Each builds a GET from the shared ClientContext base URL
 * plus /server and a subpath, tags it with a txId header, runs it on the context's HTTP client,
 * logs the elapsed nanoseconds, and maps the body with Jackson. A response carrying the dedicated
 * exception status is decoded and rethrown, any other non-200 fails with the status as its code,
 * and I/O failures are wrapped with code 0. Every other interface method throws at once, saying it
 * cannot be invoked by REST.
 */
package com.syratec.core.status.rs.client;

import com.syratec.core.db.data.SourceType;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.status.data.ChannelStatuses;
import com.syratec.core.status.data.ServerStatus;
import com.syratec.core.status.interfaces.IServerStatusService;
import com.syratec.svc.base.context.ClientContext;
import com.syratec.svc.base.excp.F9ExceptionDetailWrapper;
import com.syratec.svc.base.excp.Five9ExceptionDetail;
import com.syratec.svc.base.util.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class ServerStatusServiceHttpClient implements IServerStatusService {

	private static final Logger logger = LogManager.getLogger(ServerStatusServiceHttpClient.class.getName());

	/**
	 * Reads the whole entity body as UTF-8. Line breaks are lost, since
	 * readLine strips them and nothing adds them back, so a multi-line JSON body is joined into
	 * one line.
	 */
	private String getResponse(HttpResponse response) throws IllegalStateException, IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		StringBuffer result = new StringBuffer();
		String line = "";
		while ((line = rd.readLine()) != null) {
			result.append(line);
		}
		return result.toString();
	}

    /**
     * Each connection check and setter that throws here does so with an unchecked
     * F9RuntimeException that has no error code, so a caller gets a runtime failure instead of a
     * false value or a silent no-op.
     */
    @Override
    public boolean isAerospikeQualifiedToConnect() {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    @Override
    public boolean isSCCRabbitMQConnected() {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    @Override
    public void setSolrConnected(boolean connected) {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    @Override
    public boolean isAerospikeConnected() {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    @Override
    public boolean isSCCMySQLConnected(Long tenantId) {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    @Override
    public boolean isVCCRabbitMQConnected() {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    @Override
    public boolean isSCCRabbitMQQualifiedToConnect() {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }


    @Override
    public String getStatus() {
		try {
			// Setup the ObjectMapper
			ObjectMapper mapper = new ObjectMapper();

			// Setup the URL
            String url = ClientContext.getClientContext().getUrl() + "/server";
			// Base, path and the empty query string are simply concatenated, so a base of X gives
			// X/server/status.
			String path = "/status";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			// The timer brackets only the execute call, not reading or parsing the body.
			long timer = System.nanoTime();
			// Generate a unique Tx Id and add the Tx Id to the request
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
            // The HTTP client and base URL both come from the current ClientContext, so that
            // context must be set up before this call.
            HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			// Logged at info level on every call, including error responses, as the method name
			// followed by a comma and the elapsed nanoseconds.
			logger.info("ServerStatusService getStatus," + (endTimer - timer));
			// Check for error responses from the server else the response is status 200, success.
			int status = response.getStatusLine().getStatusCode();
            // The server reports a domain exception with this dedicated status, and its JSON body
            // wraps an exception detail that is turned back into an F9RuntimeException here.
            if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) {
				String result = getResponse(response);
				// The raw body is logged before parsing, so it is kept even if the next line fails
				// to parse it.
				logger.error("Exception response : " + result);
                // A body that is not valid wrapper JSON makes readValue throw an IOException,
                // which the catch below turns into code 0 instead of the server's error.
                Five9ExceptionDetail exception = mapper.readValue(result, F9ExceptionDetailWrapper.class).getFive9ExceptionDetail();
				// An error code of -1 is treated as no code, so the exception is then built from
				// the message alone.
				if (exception.getErrorCode() != -1) {
                    throw new F9RuntimeException(exception.getErrorCode(), exception.getMessage());
				} else {
                    throw new F9RuntimeException(exception.getMessage());
				}
			} else if (status != 200) {
                // Any other non-200 status is rethrown with the status as the error code, and the
                // body is discarded.
                EntityUtils.consume(response.getEntity());
                // The cast selects the constructor that takes a numeric code, so a 404 response,
                // for example, yields error code 404.
                throw new F9RuntimeException((long) status, "Error Code recieved.");
			}
			String result = getResponse(response);
            // The 200 body is read as a JSON string value, so the server must send a quoted JSON
            // string literal; bare unquoted text fails to parse and surfaces as the code 0 error
            // below.
            return mapper.readValue(result, String.class);
		} catch (IOException e) {
            // Network failures, unreadable bodies and Jackson parse errors all end up here alike,
            // as code 0 with the cause attached.
            throw new F9RuntimeException(0L, e);
		}
	}

    @Override
    public ServerStatus getServerStatus() {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    @Override
    public boolean isSolrConnected() {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    @Override
    public void setSCCRabbitMQConnected(boolean connected) {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    @Override
    public void setVCCRabbitMQConnected(boolean connected) {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    @Override
    public ChannelStatuses getChannelStatuses() {
        // Follows the same steps as getStatus against /server/channel_statuses, mapping a 200 body
        // to ChannelStatuses.
        try {
			// Setup the ObjectMapper
			ObjectMapper mapper = new ObjectMapper();

			// Setup the URL
            String url = ClientContext.getClientContext().getUrl() + "/server";
			String path = "/channel_statuses";
			String queryParams = "";
			HttpGet request = new HttpGet(url + path + queryParams);
			long timer = System.nanoTime();
			// Generate a unique Tx Id and add the Tx Id to the request
			request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
            HttpResponse response = ClientContext.getClientContext().getClient().execute(request);
			long endTimer = System.nanoTime();
			logger.info("ServerStatusService getChannelStatuses," + (endTimer - timer));
			// Check for error responses from the server else the response is status 200, success.
			int status = response.getStatusLine().getStatusCode();
            if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) {
				String result = getResponse(response);
				logger.error("Exception response : " + result);
                Five9ExceptionDetail exception = mapper.readValue(result, F9ExceptionDetailWrapper.class).getFive9ExceptionDetail();
				if (exception.getErrorCode() != -1) {
                    throw new F9RuntimeException(exception.getErrorCode(), exception.getMessage());
				} else {
                    throw new F9RuntimeException(exception.getMessage());
				}
			} else if (status != 200) {
                // Consuming the entity reads the content stream to its end and closes it, so the
                // underlying connection is released even though the body is discarded.
                EntityUtils.consume(response.getEntity());
                throw new F9RuntimeException((long) status, "Error Code recieved.");
			}
			String result = getResponse(response);
            return mapper.readValue(result, ChannelStatuses.class);
		} catch (IOException e) {
            throw new F9RuntimeException(0L, e);
		}
    }

    @Override
    public void setSCCMySQLConnected(Long tenantId, boolean connected, SourceType sourceType) {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    @Override
    public boolean isSolrQualifiedToConnect() {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    @Override
    public void setAerospikeConnected(boolean connected) {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    @Override
    public boolean isVCCRabbitMQQualifiedToConnect() {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

}
