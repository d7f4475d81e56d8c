/*
 * Sends a Metrics object to a remote stats endpoint as a JSON POST and turns any non-success reply
 * into an F9RuntimeException. The base URL and the HTTP client both come from the thread's
 * ClientContext. A 435-style status carries a serialized exception detail, which getResponse reads
 * back as text for Jackson to parse. Every other IStatService method throws at once, so addMetrics
 * is the only operation available over REST.
 */
package com.syratec.core.stat.rs.client;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.stat.IStatConfig;
import com.syratec.core.stat.MetricConfig;
import com.syratec.core.stat.Metrics;
import com.syratec.core.stat.StatLevel;
import com.syratec.core.stat.StatStore;
import com.syratec.core.stat.interfaces.IStatService;
import com.syratec.svc.base.context.ClientContext;
import com.syratec.svc.base.excp.F9ExceptionDetailWrapper;
import com.syratec.svc.base.excp.Five9ExceptionDetail;
import com.syratec.svc.base.util.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class StatServiceHttpClient implements IStatService {

    private static final Logger logger = LogManager.getLogger(StatServiceHttpClient.class.getName());

    @Override
    public void addMetrics(Metrics metrics) {

        try {
            ObjectMapper mapper = new ObjectMapper();
            // The target is the context base URL plus "/stats/metrics"; queryParams is empty, so
            // nothing else is appended.
            String url = ClientContext.getClientContext().getUrl() + "/stats";
            String path = "/metrics";
            String queryParams = "";
            HttpPost request = new HttpPost(url + path + queryParams);
            // Jackson serialization failures surface as IOException and end in the catch block
            // below, with error code 0.
            String reqJson = mapper.writeValueAsString(metrics);
            StringEntity input = new StringEntity(reqJson, "UTF-8");
            request.setEntity(input);
            request.setHeader("Content-Type", "application/json");

            /*
             * Measures the latency of the call at the client level.
             */
            long timer = System.nanoTime();

            // The header value is the thread name followed by a nanoTime reading, so two calls on
            // the same thread differ only in the trailing digits.
            request.setHeader("txId", Thread.currentThread().getName() + System.nanoTime());
            HttpResponse response = ClientContext.getClientContext().getClient().execute(request);

            long endTimer = System.nanoTime();
            // The logged figure is nanoseconds spent in execute alone, because serialization
            // finished before timer was read.
            logger.info("StatService addMetrics," + (endTimer - timer));

            int status = response.getStatusLine().getStatusCode();
            // 435 carries a serialized Five9 exception detail in the body
            if (status == Constants.F9_EXCEPTION_HTTP_STATUS_CODE) {
                // The body must be read before it can be parsed into F9ExceptionDetailWrapper.
                String result = getResponse(response);
                logger.error("Exception response : " + result);
                Five9ExceptionDetail exception = (mapper.readValue(result, F9ExceptionDetailWrapper.class))
                        .getFive9ExceptionDetail();
                // An error code of -1 means no code was supplied, so only the message is carried
                // forward.
                if (exception.getErrorCode() != -1l) {
                    throw new F9RuntimeException(exception.getErrorCode(), exception.getMessage());
                } else {
                    throw new F9RuntimeException(exception.getMessage());
                }
            } else if (status != 204) {
                try {
                    // Drains the unread body before throwing, so the response is consumed even on
                    // failure.
                    EntityUtils.consume(response.getEntity());
                } catch (IOException ignored) {
                    // the status code is still reported below
                }
                // Any status other than 204, including 200, is a failure; for example, a 500 reply
                // becomes error code 500.
                throw new F9RuntimeException(Long.valueOf(status).longValue(), "Error Code recieved.");
            }
        } catch (final IOException e) {
            // Covers serialization, execution and body-reading failures, all reported with code 0
            // and the cause attached.
            throw new F9RuntimeException(0l, e);
        }
    }

    @Override
    public IStatConfig getStatConfig() {
        // Configuration can't be read through this client.
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    @Override
    public boolean updateMetricConfig(MetricConfig metricConfig) {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    private String getResponse(HttpResponse response) throws IllegalStateException, IOException {
        // Lines are joined without separators and decoded as UTF-8.
        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
        StringBuffer result = new StringBuffer();
        String line = "";
        while ((line = rd.readLine()) != null) {
            result.append(line);
        }

        return result.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStatEnabledForMetric(String metric) {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, StatStore> getStats(StatLevel level) {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addStat(String metric, String transport, boolean invocationError, long startNanoTime, long durationNanoTime) {
        throw new F9RuntimeException("Cannot be invoked by REST");
    }
}
