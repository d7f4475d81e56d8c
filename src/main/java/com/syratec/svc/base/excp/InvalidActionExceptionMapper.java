/*
 * Turns an InvalidActionException into a JSON body with one entry per validation message, returned
 * with status 435. The exception's map of keys to message lists is flattened so that each entry
 * carries the code, the message and the key it came from. The list is then wrapped in
 * ValidationErrorMessageDetail, which serializes as an object with a messages array.
 */
package com.syratec.svc.base.excp;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.svc.base.validations.data.ValidationErrorMessage;
import com.syratec.svc.base.validations.exceptions.InvalidActionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Maps InvalidActionException exception by splitting the cause keys wise
 * Refer {F9ExceptionCodes} for list of error codes.
 *
 */
@Provider
public class InvalidActionExceptionMapper implements ExceptionMapper<InvalidActionException> {
	
	private static final Logger logger = LogManager.getLogger(InvalidActionExceptionMapper.class);

	private boolean prettyPrint = false;

	private static final int DEFAULT_HTTP_RESPONSE_CODE = 435;

	@Override
	public Response toResponse(final InvalidActionException ex) {
		
		ThreadContext.put("httpStatusCode", String.valueOf(DEFAULT_HTTP_RESPONSE_CODE));
		// The exception must not be null, because it is dereferenced here.
		logger.error(ex.getLocalizedMessage(), ex);

		try{
			List<InvalidActionExceptionDetail> details = new ArrayList<InvalidActionExceptionDetail>();
			Map<String,List<ValidationErrorMessage>> errors = ex.getErrors();
			if( errors != null){
				// Null or empty lists and null messages are skipped. For example, {name:[m1,m2],
				// age:[]} gives two entries, both with the key name.
				for( Map.Entry<String,List<ValidationErrorMessage>> entry: errors.entrySet()){
					List<ValidationErrorMessage> lst = entry.getValue();
					if(lst == null || lst.isEmpty()) continue;
					for(ValidationErrorMessage e : lst){
						if(e==null) continue;
						details.add(new InvalidActionExceptionDetail(e.getCode(),e.getMessage(),entry.getKey()));
					}
				}
			}

			ObjectMapper mapper =  new ObjectMapper();
			mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
			// With no errors, the body still holds an empty messages array.
			String errorMessage = prettyPrint
					? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(
							new ValidationErrorMessageDetail(details))
							: mapper.writeValueAsString(
									new ValidationErrorMessageDetail(details));

							logger.error ( "[ERROR_RESPONSE] " + errorMessage);

							return Response.status(DEFAULT_HTTP_RESPONSE_CODE)
									.header("Content-Type", "application/json").entity(errorMessage).build();
		}catch(Exception ioe){
			// Any failure is rethrown wrapped in an F9RuntimeException rather than turned into a
			// response.
			throw new F9RuntimeException(ioe);
		}
	}

	public boolean isPrettyPrint() {
		return prettyPrint;
	}

	public void setPrettyPrint(boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}

	@XmlRootElement
	public static final class ValidationErrorMessageDetail{
		private List<InvalidActionExceptionDetail> messages;

		public ValidationErrorMessageDetail(){}
		
		public ValidationErrorMessageDetail(List<InvalidActionExceptionDetail> messages){
			setMessages(messages);
		}

		public List<InvalidActionExceptionDetail> getMessages() {
			return messages;
		}
		public void setMessages(List<InvalidActionExceptionDetail> messages) {
			this.messages = messages;
		}
	}
}
