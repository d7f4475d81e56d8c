/*
 * Reads interfaces marked @ServiceDef during Java compilation, turns each into a ServiceDefinition
 * holding its operations, and writes generated Java sources and XML configuration for it from
 * Velocity templates. For each annotated interface the path runs from process to
 * processServiceDefinition, then to processOperations, which visits super-interfaces first, then
 * to processOperation for each method, and finally to generateCode. Service-level settings from
 * @RabbitMQ, @REST and @AllowedLoginState are gathered before the methods are read. The
 * class-level login-state restriction is handed down to every method as its fallback. Templates
 * and velocity.properties are loaded from the processor's own class loader, and output paths come
 * from the gen.src.dir and gen.impl processor options.
 */
package com.syratec.svc.tools.codegen;

import com.syratec.core.agentstate.LoginState;
import com.syratec.logging.annotation.AutoLogLevel;
import com.syratec.svc.base.annotations.AllowedLoginState;
import com.syratec.svc.base.annotations.DefAutoLogLevel;
import com.syratec.svc.base.annotations.REST;
import com.syratec.svc.base.annotations.RESTParam;
import com.syratec.svc.base.annotations.RESTParamDefault;
import com.syratec.svc.base.annotations.RabbitMQ;
import com.syratec.svc.base.annotations.Secure;
import com.syratec.svc.base.annotations.ServiceDef;
import com.syratec.svc.base.util.Utils;
import com.syratec.svc.base.validations.constraints.Validate;
import com.syratec.svc.tools.codegen.data.OperationDefinition;
import com.syratec.svc.tools.codegen.data.RestDefinition;
import com.syratec.svc.tools.codegen.data.ServiceDefinition;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;

import org.apache.cxf.common.util.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

@SupportedAnnotationTypes({
    "com.syratec.svc.base.annotations.ServiceDef",
    "com.syratec.svc.base.annotations.REST"
})
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class AnnotationProcessor extends AbstractProcessor {
    // Shared helper handed to every template under the key "util". One instance serves all
    // services in the compilation.
    CodegenUtils utils = new CodegenUtils();
    // Definitions keyed by service name. A second interface with the same name replaces the
    // earlier entry, though code for each is still generated as it is processed.
    Map<String, ServiceDefinition> serviceList = new HashMap<String, ServiceDefinition>();

    @Override
    public void init(ProcessingEnvironment env) {
        super.init(env);
    }

    // Builds one service definition from an annotated element and generates its code at once, so
    // each interface produces its files in the round it is seen.
    private void processServiceDefinition(Element element) {
        ServiceDef ann = element.getAnnotation(ServiceDef.class);
        if (ann != null) {
            // Only interfaces are accepted; a class or enum carrying @ServiceDef produces nothing.
            if (element.getKind() != ElementKind.INTERFACE) {
                error("@ServiceDef must prefix a interface -- " + element +
                    " is not an interface");
                return;
            }
            ImportScanner scanner = new ImportScanner(processingEnv);
            scanner.scan(element);
            ServiceDefinition def = new ServiceDefinition();
            def.setImportList(scanner.getImportedTypes());
            String name = ann.name();
            // Without an explicit name the service falls back to the element's toString, which for
            // a type is its qualified name, e.g. com.acme.orders.interfaces.IOrders.
            if (name == null || "".equals(name)) {
                name = element.toString();
                error("Found Interface with name " + name);
            }
            def.setName(name);
            def.setSimpleName(element.getSimpleName().toString());
            // The enclosing element of a top-level interface is its package, so this holds the
            // dotted package name that getBasePackage later trims.
            def.setPackageName(element.getEnclosingElement().toString());
            def.setDescription(ann.description());
            // Stored before operations are added. The same object is changed afterwards, so the
            // map entry sees every later change.
            serviceList.put(name, def);
            RabbitMQ rabbitMQ = element.getAnnotation(RabbitMQ.class);
            if (rabbitMQ != null) {
                def.setRabbitMQ(true);
                def.setOwnRmqRequestExchange(rabbitMQ.ownRmqRequestExchange());
                def.setTtlForRequestQueue(rabbitMQ.messageTtlForRequestQueue());
                def.setEnableMessageBroadcastingBetweenQueues(rabbitMQ.enableMessageBroadcastingBetweenQueues());
                def.setProcessWithoutSession(rabbitMQ.processWithoutSession());
            }
            REST rest = element.getAnnotation(REST.class);
            // At service level only the REST path is kept; HTTP method and media types are read
            // per operation in processRest. A REST definition on the service switches on the REST
            // file group in generateCode.
            if (rest != null) {
                RestDefinition resdef = new RestDefinition();
                resdef.setPath(rest.path());
                def.setRestDefinition(resdef);
            }
            // The class-level restriction is computed with no default, so it is null unless
            // @AllowedLoginState on the interface sets state or rmiSession.
            processOperations(def, (TypeElement)element, fetchLoginStateRestrictions(element, null));
            generateCode(def);
        }
    }

    // Records the raw container name and its type argument for declared return types. Other kinds,
    // such as primitives, arrays and void, leave the return definition unset.
    private void processReturnForGenerics(TypeMirror type, OperationDefinition def) {
        if (type instanceof DeclaredType) {
            OperationDefinition.ReturnType retType = new OperationDefinition.ReturnType();
            def.setReturnDefinition(retType);
            retType.setContainer(
                processingEnv.getTypeUtils().asElement(type).getSimpleName().toString());
            // Each argument overwrites the previous one, so the last argument wins. For
            // Map<String, Integer> the container is Map and the type is java.lang.Integer, while
            // List<Order> gives List and the qualified Order name.
            for (TypeMirror arg : ((DeclaredType) type).getTypeArguments()) {
                retType.setType(arg.toString());
            }
        }
    }

    private void processComments(Element type, OperationDefinition def) {
        // getDocComment returns null when the method has no Javadoc; the description is then left
        // as the definition's default.
        String comment = processingEnv.getElementUtils().getDocComment(type);
        if (comment != null) {
            def.setJavaDocDescription(comment);
        }
    }

    // Collects operations depth-first. Super-interfaces are visited before the element's own
    // methods, so inherited operations are added ahead of the ones declared here.
    private void processOperations(ServiceDefinition def, TypeElement element, String classLevelLoginStateRestriction) {

        // For an interface, getInterfaces lists the interfaces it extends, and the cast to
        // DeclaredType holds for those. Only the top interface's restriction travels down;
        // @AllowedLoginState on an inherited interface itself is not read here.
        for (TypeMirror subInterface : element.getInterfaces()) {
            processOperations(
                def,
                (TypeElement) ((DeclaredType) subInterface).asElement(),
                classLevelLoginStateRestriction);
        }

        final List<? extends Element> subElements = element.getEnclosedElements();
        for (Iterator<? extends Element> iterChild = subElements.iterator(); iterChild.hasNext();) {
            final Element subElement = iterChild.next();
            // Fields, nested types and other members are skipped; only methods become operations.
            if (subElement.getKind() == ElementKind.METHOD) {
                processOperation(def, subElement, classLevelLoginStateRestriction);
            }
        }
    }

    // Turns one method into an OperationDefinition. Javadoc, return type, parameters and name are
    // set first, and annotation-driven settings follow after it has been added to the service.
    private void processOperation(ServiceDefinition def, Element element, String classLevelLoginStateRestriction) {
        OperationDefinition operDef = new OperationDefinition();
        ExecutableElement ele = (ExecutableElement) element;
        processComments(ele, operDef);
        TypeMirror retType = ele.getReturnType();
        operDef.setReturnType(retType.toString());
        processReturnForGenerics(retType, operDef);
        List<? extends VariableElement> vars = ele.getParameters();
        // Every parameter is added, in declaration order. Only those with @RESTParam get a REST
        // binding, and @RESTParamDefault counts only alongside @RESTParam.
        for (VariableElement var : vars) {
            String name = var.getSimpleName().toString();
            String type = var.asType().toString();
            RESTParam restAnn = var.getAnnotation(RESTParam.class);
            OperationDefinition.Parameter param = operDef.addParam(name, type);
            if (restAnn != null) {
                param.setRestAnnotation(restAnn.value().toString());
                RESTParamDefault paramDef = var.getAnnotation(RESTParamDefault.class);
                if (paramDef != null) {
                    param.setDefaultValue(paramDef.value());
                }
            }
        }
        operDef.setName(element.getSimpleName().toString());
        // here we add the operation definition to service definition...
        operDef = def.addOperationDefinition(operDef);
        Validate valAnn = element.getAnnotation(Validate.class);
        if (valAnn != null){
            processValidateAnnotation(operDef, element);
            // The import is added only when some method carries @Validate, so templates can emit
            // it without a fixed import.
            def.addImport(Validate.class.getName());
        }
        REST ann = element.getAnnotation(REST.class);
        if (ann != null) {
            processRest(operDef, ann);
        }
        RabbitMQ rabbitMQ = element.getAnnotation(RabbitMQ.class);
        if (rabbitMQ != null) {
            operDef.setRabbitMQMandatory(rabbitMQ.mandatory());
            operDef.setOrgSpecific(rabbitMQ.orgSpecific());
            operDef.setOneWay(rabbitMQ.oneWay());
            operDef.setExchangeLastParam(rabbitMQ.exchangeLastParam());
            operDef.setOnlyRMQ(rabbitMQ.onlyRMQ());
            operDef.setHandleUnroutableMsg(rabbitMQ.handleUnroutableMsg());
            operDef.setProcessWithoutSession(rabbitMQ.processWithoutSession());
        }
        Secure secure = element.getAnnotation(Secure.class);
        if (secure != null) {
            String secureValue = secure.value();
            operDef.setSecurityValue(secureValue);
        }
        DefAutoLogLevel defAutoLogLevel = element.getAnnotation(DefAutoLogLevel.class);
        // Methods without @DefAutoLogLevel default to INFO. The level is stored as a qualified
        // constant such as com.syratec.logging.annotation.AutoLogLevel.INFO, ready to paste into
        // generated source.
        AutoLogLevel autoLogLevel = (defAutoLogLevel != null) ? defAutoLogLevel.value() : AutoLogLevel.INFO;        
        operDef.setAutoLogLevel(AutoLogLevel.class.getName() + "." +  autoLogLevel);

        // The method-level result overrides the class-level one given as its default. When it
        // comes back null or empty, the operation gets no restriction and no import is added.
        String loginStateRrestriction = fetchLoginStateRestrictions(element, classLevelLoginStateRestriction);
        if (!StringUtils.isEmpty(loginStateRrestriction)){
            operDef.setLoginStateRestrictions(loginStateRrestriction);
            def.addImport(AllowedLoginState.class.getName());
        }
    }

    // Resolves @AllowedLoginState on an element to a source-code expression. getResult checks any
    // first, then rmiSession, then an explicit state, then the default. any=true yields null,
    // which at method level drops a class-level restriction rather than inheriting it.
    private String fetchLoginStateRestrictions(Element element, String defaultRestrictions) {
        return processAnnotationKeys(element, AllowedLoginState.class, new IAnnotationKeyProcessor<String>() {
            
            private String state;
            private boolean any;
            private boolean rmiSession;

            @Override
            String getResult() {
                if (any){
                    return null;
                }
                if (rmiSession){
                    LoginState[] rmiStates = Utils.statesWithRmiSession;
                    // Builds an array initializer from Utils.statesWithRmiSession. For example,
                    // two states X and Y become {com.syratec.core.agentstate.LoginState.X,
                    // com.syratec.core.agentstate.LoginState.Y}.
                    StringBuilder stateBuilder = new StringBuilder("{");
                    for(int i = 0; i < rmiStates.length; i++){
                        stateBuilder.append(i == 0 ? "" : ", ")
                            .append(LoginState.class.getName()).append(".").append(rmiStates[i].name());
                    }
                    stateBuilder.append("}");
                    return stateBuilder.toString();
                }
                if (!StringUtils.isEmpty(state)){
                    return state;
                }
                return defaultRestrictions;
            }

            @Override
            public void process(String key, Object value) {
                if ("state".equals(key)){
                    // The value is an AnnotationValue, whose toString gives its source form. The
                    // state text is therefore emitted in annotation-value syntax rather than as a
                    // bare name.
                    state = value.toString();
                } else if ("any".equals(key) && Boolean.parseBoolean(value.toString())){
                    any = true;
                } else if ("rmiSession".equals(key) && Boolean.parseBoolean(value.toString())){
                    rmiSession = true;
                }
            }
        });
    }

    // Copies the groups member of @Validate, as source text, onto the operation; other members are
    // ignored.
    private void processValidateAnnotation(OperationDefinition def, Element element) {
        processAnnotationKeys(element, Validate.class, new IAnnotationKeyProcessor<Void>() {
            @Override
            public void process(String key, Object value) {
                if ("groups".equals(key) && value != null){
                    def.setValidateGroups(value.toString());
                }
            }
        });
    }

    // Callback for processAnnotationKeys: process receives each explicitly set member, and then
    // getResult is asked once. The default result is null, for callers that only collect side
    // effects.
    private static abstract class IAnnotationKeyProcessor<T> {
        
        T getResult() {
            return null;
        }

        public abstract void process(String key, Object value);
    }

    // Feeds every explicitly written member of the matching annotation on the element to the
    // processor, then returns its result. getElementValues omits members left at their defaults,
    // so such a member never reaches process. If the annotation type cannot be resolved in this
    // compilation, nothing is fed and getResult sees the processor's initial state.
    private <T> T processAnnotationKeys(Element element, Class<?> annotationClass, IAnnotationKeyProcessor<T> processor) {
        Element valElm = processingEnv.getElementUtils().getTypeElement(annotationClass.getName());
        if (valElm != null) {
            TypeMirror actionType = valElm.asType();

            List<? extends AnnotationMirror> amm = element.getAnnotationMirrors();
            if (amm != null && !amm.isEmpty()) {
                for (AnnotationMirror am : amm) {
                    // Annotations are matched by comparing type mirrors, since the mirror exposes
                    // no Class object.
                    if (am.getAnnotationType().equals(actionType)) {

                        for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry: am.getElementValues().entrySet()) {
                            final String key = entry.getKey().getSimpleName().toString();
                            if (key != null) {
                                processor.process(key, entry.getValue());
                            }
                        }
                    }
                }
            }
        }
        // Called even when no matching annotation was found, so the fallback logic in getResult
        // still applies.
        return processor.getResult();
    }
    
    // Per-operation REST settings. Unlike the service-level definition, this one carries the HTTP
    // method and consumes/produces alongside the path.
    private void processRest(OperationDefinition def, REST resAnn) {
        RestDefinition resdef = new RestDefinition();
        resdef.setPath(resAnn.path());
        resdef.setMethod(resAnn.http());
        resdef.setConsumes(resAnn.consumes());
        resdef.setProduces(resAnn.produces());
        // here we add the rest definition to the operation definition..
        def.setRestDefinition(resdef);
    }

    public boolean process(Set<? extends TypeElement> annotations,
                           RoundEnvironment roundEnv) {
        // The final round has no new sources, so it is skipped. Each earlier round handles the
        // interfaces annotated in that round.
        if (!roundEnv.processingOver()) {
            final Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(ServiceDef.class);
            final Iterator<? extends Element> iter = elements.iterator();
            while (iter.hasNext()) {
                Element element = iter.next();
                processServiceDefinition(element);
            }
        }
        // Returning true claims the supported annotations, so later processors are not offered
        // them.
        return true;
    }

    void error(String msg) {
    }

    // ---------------------------------------------------------
    // Generate Code Code Code
    // ---------------------------------------------------------


    private String getBasePackage(String packageName) {
        // Strips the interfaces segment so generated code sits beside it, e.g.
        // com.acme.orders.interfaces becomes com.acme.orders. The cut is at the first
        // ".interfaces", so any segments after it are dropped too.
        if (packageName.endsWith("interfaces")) {
            packageName = packageName.substring(0, packageName.indexOf(".interfaces"));
        }
        return packageName;
    }

    private String getBaseClassName(String interfaceName) {
        String className = interfaceName;
        if (interfaceName.startsWith("I")) {
            className = interfaceName.substring(1);
        }
        return className;
    }

    private VelocityEngine generateVelocityEngine() {
        // Create a velocity engine and initialize it
        Properties props = new Properties();
        // Properties are read from the processor's classpath. A read failure aborts the
        // compilation through the RuntimeException.
        URL url = getClass().getClassLoader().getResource("velocity.properties");
        try {
            try (InputStream in = url.openStream()) {
                props.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // A fresh engine is built on each call, so every service definition reloads the properties
        // and templates.
        VelocityEngine ve = new VelocityEngine(props);
        ve.init();
        return ve;
    }

    private VelocityContext getVelocityContext(ServiceDefinition definition) {

        VelocityContext vc = new VelocityContext();

        String interfaceName = definition.getName();
        String packageName = getBasePackage(definition.getPackageName());
        String className = getBaseClassName(definition.getSimpleName());

        // Values the templates read
        vc.put("className", className);
        vc.put("packageName", packageName);
        vc.put("methods", definition.getOperationDefinitions());
        vc.put("interfaceName", interfaceName);
        vc.put("service", definition);
        vc.put("util", utils);

        return vc;
    }

    private void mergeTemplate(Template vt, VelocityContext vc, String sourceFileName) {
        System.out.println("mergeTemplate: vt:" + vt + " vc:" + vc + " sourceFileName:" + sourceFileName);
        try {
            // The parent directory is taken up to the last '/', so the path must contain one.
            // rootDir always ends in '/', which guarantees this for the names built in
            // generateCode. Existing files are overwritten.
            File file = new File(sourceFileName.substring(0, sourceFileName.lastIndexOf("/")));
            file.mkdirs();
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(sourceFileName))) {
                vt.merge(vc, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    // Writes the file set for one service. Names use the simple name with its first character
    // dropped. For example, IOrders in com.acme.orders.interfaces with gen.src.dir=gen gives
    // gen/com/acme/orders/client/OrdersClient.java and
    // gen/com/acme/orders/config/orders-client.xml.
    private void generateCode(ServiceDefinition definition) {
        // Both are -A options given to the compiler. gen.impl counts only when it parses as true,
        // ignoring case.
        String rootDir = processingEnv.getOptions().get("gen.src.dir");
        String genImpl = processingEnv.getOptions().get("gen.impl");
        boolean canGenerateImpl = Boolean.parseBoolean(genImpl);
        if (rootDir == null) {
            rootDir = "./";
        } else {
            rootDir = rootDir + "/";
        }

        // Get all the path values we need
        String packagePath = (getBasePackage(definition.getPackageName()) + ".").replace('.', '/');

        String clientJavaFileName = rootDir + packagePath + "client/" +
            definition.getSimpleName().substring(1) + "Client.java";
        String clientConfigFileName = rootDir + packagePath + "config/" +
            definition.getSimpleName().substring(1).toLowerCase() + "-client.xml";
        String svcJavaFileName = rootDir + packagePath + "impl/" +
            definition.getSimpleName().substring(1) + "Impl.java";
        String svcConfigFileName = rootDir + packagePath + "config/" +
            definition.getSimpleName().substring(1).toLowerCase() + "-svc.xml";
        String restConfigFileName = rootDir + packagePath + "config/" +
            definition.getSimpleName().substring(1).toLowerCase() + "-rs.xml";
        String streamingOutputInterfaceFileName = rootDir + packagePath + "rs/I" +
            definition.getSimpleName().substring(1) + "StreamingOutput.java";
            System.out.println("streamingOutputInterfaceFileName: " + streamingOutputInterfaceFileName);

        String restJavaFileName = rootDir + packagePath + "rs/" +
            definition.getSimpleName().substring(1) + "RestImpl.java";

        String restExtJavaFileName = rootDir + packagePath + "rs/ext/" +
            definition.getSimpleName().substring(1) + "RestExtImpl.java";

        String restClientJavaFileName = rootDir + packagePath + "rs/client/" +
            definition.getSimpleName().substring(1) + "HttpClient.java";

        // Same name as clientConfigFileName but without rootDir. This gives the path relative to
        // the package root, which templates embed for loading the client config.
        String cpclientConfigFileName = packagePath + "config/" +
            definition.getSimpleName().substring(1).toLowerCase() + "-client.xml";


        VelocityContext vc = getVelocityContext(definition);
        vc.put("newline", "\n");
        vc.put("clientConfigFileName", cpclientConfigFileName);
        // Create a velocity engine and initialize it
        VelocityEngine ve = generateVelocityEngine();

        // Merge the client template with the context and put the results into a file
        Template vt = ve.getTemplate("ClientTemplate.vm");
        // The client source and both config files are always generated. The service implementation
        // needs gen.impl, the REST group a service-level @REST, and the RabbitMQ group a
        // service-level @RabbitMQ.
        mergeTemplate(vt, vc, clientJavaFileName);
        CodegenUtils.format(clientJavaFileName);
        if (canGenerateImpl) {

            // Merge the service impl template with the context and put the results into a file

            vt = ve.getTemplate("ServiceImplTemplate.vm");
            mergeTemplate(vt, vc, svcJavaFileName);
            CodegenUtils.format(svcJavaFileName);
        }

        // All REST files are written before any is formatted, and the same context serves every
        // template.
        if (definition.getRestDefinition() != null) {
            vt = ve.getTemplate("StreamingOutputInterface.vm");
            System.out.println("Got template: vt:" + vt);
            mergeTemplate(vt, vc, streamingOutputInterfaceFileName);
            
            // Merge the rest impl template with the context and put the results into a file
            vt = ve.getTemplate("RestImplTemplate.vm");
            mergeTemplate(vt, vc, restJavaFileName);

            // Merge the rest config template with the context and put the results into a file
            vt = ve.getTemplate("RestConfig.vm");
            mergeTemplate(vt, vc, restConfigFileName);

            // Merge the rest ext template with the context and put the results into a file
            vt = ve.getTemplate("RestExtImplTemplate.vm");
            mergeTemplate(vt, vc, restExtJavaFileName);
            
            // Merge the rest http Client template with the context and put the results into a file
            vt = ve.getTemplate("RestServiceClient.vm");
            mergeTemplate(vt, vc, restClientJavaFileName);

            // Only Java sources are formatted; the XML configs are left as the templates produce
            // them.
            CodegenUtils.format(streamingOutputInterfaceFileName);
            CodegenUtils.format(restJavaFileName);
            CodegenUtils.format(restExtJavaFileName);
            CodegenUtils.format(restClientJavaFileName);

        }
        // Merge the client config template with the context and put the results into a file
        vt = ve.getTemplate("ClientConfig.vm");
        mergeTemplate(vt, vc, clientConfigFileName);

        // Merge the service config template with the context and put the results into a file
        vt = ve.getTemplate("ServiceConfig.vm");
        mergeTemplate(vt, vc, svcConfigFileName);

        // Set from a service-level @RabbitMQ in processServiceDefinition.
        if (definition.isRabbitMQ()) {
            String rabbitMQClient = rootDir + packagePath + "rabbitmq/client/" +
                definition.getSimpleName().substring(1) + "MQClient.java";
            String rabbitMQServer = rootDir + packagePath + "rabbitmq/" +
                definition.getSimpleName().substring(1) + "RabbitMQImpl.java";
            String rabbitMQConfig = rootDir + packagePath + "config/" +
                definition.getSimpleName().substring(1).toLowerCase() + "-rabbitmq.xml";
            String rabbitMQClientConfig = rootDir + packagePath + "config/" +
                definition.getSimpleName().substring(1).toLowerCase() + "-rabbitmq-client.xml";

            // Merge the RabbitMQClient template with the context and put the results into a file
            vt = ve.getTemplate("RabbitMQClient.vm");
            mergeTemplate(vt, vc, rabbitMQClient);

            // Merge the RabbitMQServer template with the context and put the results into a file
            vt = ve.getTemplate("RabbitMQServer.vm");
            mergeTemplate(vt, vc, rabbitMQServer);

            // Merge the rabbit MQ servive config template with the context and put the results into a file
            vt = ve.getTemplate("RabbitMQSpring.vm");
            mergeTemplate(vt, vc, rabbitMQConfig);

            // Merge the rabbit MQ client config template with the context and put the results into a file
            vt = ve.getTemplate("RabbitMQClientConfig.vm");
            mergeTemplate(vt, vc, rabbitMQClientConfig);

            CodegenUtils.format(rabbitMQClient);
            CodegenUtils.format(rabbitMQServer);

        }

    }

}
