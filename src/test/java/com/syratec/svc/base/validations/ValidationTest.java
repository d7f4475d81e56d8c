/*
 * Checks argument validation end to end. The rangeService bean from validation-test-context.xml is
 * called through its IRangeService interface, and a Settings whose retries lies outside 1 to 10
 * must raise InvalidActionException instead of returning "applied". InvalidActionExceptionMapper,
 * and WebApplicationExceptionMapper given that exception as a cause, must both answer 435. The
 * JSON body must carry the error code and the field key.
 */
package com.syratec.svc.base.validations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syratec.svc.base.excp.InvalidActionExceptionMapper;
import com.syratec.svc.base.excp.WebApplicationExceptionMapper;
import com.syratec.svc.base.validations.constraints.InRange;
import com.syratec.svc.base.validations.constraints.Validate;
import com.syratec.svc.base.validations.exceptions.InvalidActionException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * A @Validate method of a bean in the base context, called with an argument out of
 * its @InRange, raises InvalidActionException; its mapper answers 435 with one message per error.
 */
public class ValidationTest {

    /**
     * Argument type whose retries field carries the range rule. The bounds are inclusive: 10
     * passes and 11 fails in the tests.
     */
    public static class Settings {
        @InRange(min = 1, max = 10)
        private Integer retries;

        public Settings(Integer retries) {
            this.retries = retries;
        }
    }

    /**
     * The bean is fetched by this interface, so calls go through whatever proxy the context puts
     * around RangeService.
     */
    public interface IRangeService {
        String apply(Settings settings);
    }

    public static class RangeService implements IRangeService {
        @Override
        @Validate
        public String apply(Settings settings) {
            return "applied";
        }
    }

    private static ClassPathXmlApplicationContext context;
    private static IRangeService service;

    @BeforeClass
    public static void start() {
        context = new ClassPathXmlApplicationContext("spring/validation-test-context.xml");
        service = context.getBean("rangeService", IRangeService.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void outOfRangeArgumentIsRejectedAndMappedTo435() {
        try {
            // 11 is one above max = 10, so the retries field gets an error with code err.range.
            service.apply(new Settings(11));
            fail("expected InvalidActionException");
        } catch (InvalidActionException ex) {
            // Errors are grouped by field name, each holding a list; the first entry for retries
            // carries the code.
            assertEquals("err.range", ex.getErrors().get("retries").get(0).getCode());

            Response response = new InvalidActionExceptionMapper().toResponse(ex);
            assertEquals(435, response.getStatus());
            String body = (String) response.getEntity();
            assertTrue(body, body.contains("\"code\":\"err.range\""));
            assertTrue(body, body.contains("\"message\":\"must be between 1 and 10\""));
            assertTrue(body, body.contains("\"key\":\"retries\""));
        }
    }

    @Test
    public void argumentInRangeAndNullArgumentPass() {
        assertEquals("applied", service.apply(new Settings(10)));
        // A null argument has no fields to check and passes just like an in-range value.
        assertEquals("applied", service.apply(null));
    }

    @Test
    public void webApplicationExceptionOfARejectedArgumentAnswersWithTheErrorMap() {
        try {
            service.apply(new Settings(11));
            fail("expected InvalidActionException");
        } catch (InvalidActionException ex) {
            // The 400 given to the WebApplicationException is not what comes back. The mapper
            // answers 435, as for the InvalidActionException it wraps.
            Response response = new WebApplicationExceptionMapper().toResponse(new WebApplicationException(ex, 400));
            assertEquals(435, response.getStatus());
            String body = (String) response.getEntity();
            assertTrue(body, body.contains("err.range") && body.contains("retries"));
        }
    }
}
