/*
 * Holds the model of one service operation for the code generators: name, ordered parameters,
 * return type, optional container return definition, REST definition, security expression, and
 * routing and session flags. Equality and hashing use the name, parameter list, return type and
 * return definition. ServiceDefinition stores operations in a hash set by that equality, so set
 * these fields before adding an operation and leave them unchanged afterwards.
 * hasRolesCheckedInSecurityValue parses the security value as a Spring Expression Language
 * expression and walks its syntax tree to decide whether a role check covers every path.
 */
package com.syratec.svc.tools.codegen.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.SpelNode;
import org.springframework.expression.spel.ast.MethodReference;
import org.springframework.expression.spel.ast.OpAnd;
import org.springframework.expression.spel.ast.OpOr;
import org.springframework.expression.spel.standard.SpelExpression;
import org.springframework.expression.spel.standard.SpelExpressionParser;

public class OperationDefinition {
	private String name;
	/**
	 * Kept in declaration order; getParams returns this live list, so changes a caller makes to it
	 * show up here.
	 */
	private List<Parameter> params = new ArrayList<Parameter>();
	private String description;
	private String returnType;
    private RestDefinition restDefinition;
	private String securityValue;
	private String autoLogLevel;
	/**
	 * Starts empty, and the setter ignores null, so this field is never null.
	 */
	private String javaDocDescription = "";
	private ReturnType returnDefinition;
	private String validateGroups;
	private String loginStateRestrictions;
	private boolean rabbitMQMandatory = false;
	private boolean orgSpecific = false;
	private boolean oneWay = false;
	private boolean exchangeLastParam = false;
	private boolean onlyRMQ = false;
	private boolean handleUnroutableMsg = false;
	private boolean processWithoutSession = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RestDefinition getRestDefinition() {
        return restDefinition;
    }

    public void setRestDefinition(RestDefinition restDefinition) {
        this.restDefinition = restDefinition;
    }

    public List<Parameter> getParams() {
        return params;
    }

    public void setParams(List<Parameter> params) {
        this.params = params;
    }
	
	/**
	 * The name comes first here, while the Parameter constructor takes the type first. The new
	 * parameter is returned so the caller can set its annotation and default value.
	 */
	public Parameter addParam(String param, String type) {
		Parameter parameter = new Parameter(type, param);
		params.add(parameter);
		return parameter;
	}

	public String getReturnType() {
		return returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}

	/**
	 * Matches by substring, so any return type text that contains StreamingOutputInfo, generic
	 * wrappers included, counts as streaming.
	 */
	public boolean isStreamingReturnType() {
		return returnType != null && returnType.contains("StreamingOutputInfo");
	}

	public String getValidateGroups() {
		return validateGroups;
	}

	public void setValidateGroups(String validateGroups) {
		this.validateGroups = validateGroups;
	}

	/**
	 * False for both null and empty.
	 */
	public boolean hasValidateGroups() {
		return StringUtils.isNotEmpty(validateGroups);
	}
	

	
	public ReturnType getReturnDefinition() {
		return returnDefinition;
	}
	
	public void setReturnDefinition(ReturnType returnDefinition) {
		this.returnDefinition = returnDefinition;
	}
	/**
	 * Element type and container name of a return value, such as Foo inside a Collection. It
	 * defines no equals, so two operations match on it only when they share the same instance or
	 * both hold null.
	 */
	public static class ReturnType {
		private String type;
		private String container;
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getContainer() {
			return container;
		}
		public void setContainer(String container) {
			this.container = container;
		}
	}
	
	public String getJavaDocDescription() {
		return javaDocDescription;
	}
	
	public void setJavaDocDescription(String javaDocDescription) {
		// A null argument is ignored and the previous description is kept.
		if (javaDocDescription != null) {
			this.javaDocDescription = javaDocDescription;
		}
	}

	public String getSecurityValue() {
		return securityValue;
	}
		
	public void setSecurityValue(String securityValue) {
		this.securityValue = securityValue;
	}
	
	/**
	 * True when access always passes through a role check. "hasRole('A') and isAuthenticated()"
	 * counts, because one side of the and is a role check. "hasRole('A') or isAuthenticated()"
	 * does not, because the or can succeed without one. The cast relies on the non-template parser
	 * returning a SpelExpression.
	 */
	public boolean hasRolesCheckedInSecurityValue() {
		ExpressionParser parser = new SpelExpressionParser();
		Expression expression = parser.parseExpression(securityValue);
		return hasRoleCheck(((SpelExpression) expression).getAST());
	}

	/**
	 * Treats any call named hasRole, hasAnyRole or isAnonymous as a role check, whatever its
	 * arguments.
	 */
	private boolean isRoleCheckNode(SpelNode node) {
		if (node instanceof MethodReference) {
			MethodReference methodReference = (MethodReference) node;
			if ("hasRole".equals(methodReference.getName()) ||
					"hasAnyRole".equals(methodReference.getName()) ||
					"isAnonymous".equals(methodReference.getName())) {
				return true;
			}
		}
		return false;
	}

	private boolean anyChildMatches(SpelNode node, Predicate<SpelNode> predicate) {
		// A node with no children matches nothing.
		if (node.getChildCount() == 0) {
			return false;
		}

		for (int i = 0; i < node.getChildCount(); i++) {
			SpelNode child = node.getChild(i);
			if (predicate.test(child)) {
				return true;
			}
		}

		return false;
	}
	private boolean allChildrenMatch(SpelNode node, Predicate<SpelNode> predicate) {
		// A node with no children yields false here rather than a vacuous true.
		if (node.getChildCount() == 0) {
			return false;
		}

		for (int i = 0; i < node.getChildCount(); i++) {
			SpelNode child = node.getChild(i);
			if (!predicate.test(child)) {
				return false;
			}
		}

		return true;
	}
	/**
	 * Recurses through nested and/or nodes only; any other node type, such as a negation or a
	 * comparison, counts as having no role check even when a role call sits beneath it.
	 */
	private boolean hasRoleCheck(SpelNode node) {
		return isRoleCheckNode(node) ||
				(node instanceof OpAnd && anyChildMatches(node, this::hasRoleCheck)) ||
				(node instanceof OpOr && allChildrenMatch(node, this::hasRoleCheck));
	}

	public String getAutoLogLevel() {
		return autoLogLevel;
	}
		
	public void setAutoLogLevel(String autoLogLevel) {
		this.autoLogLevel = autoLogLevel;
	}

	public boolean isRabbitMQMandatory() {
		return rabbitMQMandatory;
	}

	public void setRabbitMQMandatory(boolean rabbitMQMandatory) {
		this.rabbitMQMandatory = rabbitMQMandatory;
	}

	public boolean isOrgSpecific() {
		return orgSpecific;
	}

	public void setOrgSpecific(boolean orgSpecific) {
		this.orgSpecific = orgSpecific;
	}
	
	public boolean isOneWay() {
		return oneWay;
	}
	
	public void setOneWay(boolean oneWay) {
		this.oneWay = oneWay;
	}
	
	public String getLoginStateRestrictions() {
		return loginStateRestrictions;
	}

	public void setLoginStateRestrictions(String loginStateRestrictions) {
		this.loginStateRestrictions = loginStateRestrictions;
	}
	
	public boolean hasLoginStateRestrictions() {
		return StringUtils.isNotEmpty(loginStateRestrictions);
	}

	/**
	 * Inner, non-static class, so each instance needs an enclosing OperationDefinition, which
	 * addParam supplies.
	 */
	public class Parameter {

		public Parameter(String type, String name) {
			super();
			setType(type);
			setName(name);
		}

		public class RestAnnotation {
			public String type;

			public String name;

		}

		/**
		 * CodegenUtils compares this against RESTParamEnum.QUERYPARAM.toString(); null marks a
		 * parameter with no REST annotation.
		 */
		String restAnnotation;

		String defaultValue;

		private RestAnnotation annotation;
        String type;

        String name;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRestAnnotation() {
            return restAnnotation;
        }

        public void setRestAnnotation(String restAnnotation) {
            this.restAnnotation = restAnnotation;
        }

		public RestAnnotation getAnnotation() {
			return annotation;
		}

		public void setAnnotation(RestAnnotation annotation) {
			this.annotation = annotation;
		}

		public void setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		/**
		 * Equality uses only the type, so two parameters with different names but the same type
		 * are equal, and operations are told apart by parameter types alone.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Parameter parameter = (Parameter) o;
			return Objects.equals(type, parameter.type);
		}

		@Override
		public int hashCode() {
			return Objects.hash(type);
		}
	}

	public boolean isExchangeLastParam() {
		return exchangeLastParam;
	}

	public void setExchangeLastParam(boolean exchangeLastParam) {
		this.exchangeLastParam = exchangeLastParam;
	}

	public boolean isOnlyRMQ() {
		return onlyRMQ;
	}

	public void setOnlyRMQ(boolean onlyRMQ) {
		this.onlyRMQ = onlyRMQ;
	}

	public boolean isHandleUnroutableMsg() {
		return handleUnroutableMsg;
	}

	public void setHandleUnroutableMsg(boolean handleUnroutableMsg) {
		this.handleUnroutableMsg = handleUnroutableMsg;
	}

	public boolean isProcessWithoutSession() {
		return processWithoutSession;
	}

	public void setProcessWithoutSession(boolean processWithoutSession) {
		this.processWithoutSession = processWithoutSession;
	}

	/**
	 * Because parameters compare by type, foo(String a) and foo(String b) with the same return are
	 * equal operations and collapse into one entry in ServiceDefinition's set.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		OperationDefinition that = (OperationDefinition) o;
		return Objects.equals(name, that.name) &&
				Objects.equals(params, that.params) &&
				Objects.equals(returnType, that.returnType) &&
				Objects.equals(returnDefinition, that.returnDefinition);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, params, returnType, returnDefinition);
	}
}
