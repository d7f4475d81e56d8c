package com.syratec.svc.tools.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * javac runs the annotation processor over a small @ServiceDef/@REST/@RabbitMQ interface; the
 * generated client, implementation, REST and RabbitMQ classes compile, the client forwards calls to its service and
 * the REST resource carries the JAX-RS annotations of the interface's @REST operations. javac finds the processor on
 * its processor path, and the HTTP client compiles with parameters named like its locals.
 */
public class AnnotationProcessorTest {

    private static final String INTERFACE =
            "package com.acme.greet.interfaces;\n"
            + "import com.syratec.svc.base.annotations.*;\n"
            + "import java.util.List;\n"
            + "@ServiceDef(name = \"greetService\", description = \"Greets people\")\n"
            + "@REST(path = \"/greet\")\n"
            + "@RabbitMQ\n"
            + "public interface IGreetService {\n"
            + "    @REST(http = HTTPMethod.GET, path = \"/{name}\")\n"
            + "    String greet(@RESTParam(RESTParamEnum.PATHPARAM) String name,\n"
            + "            @RESTParam(RESTParamEnum.QUERYPARAM) @RESTParamDefault(\"1\") int times);\n"
            + "    List<String> names();\n"
            + "    @REST(http = HTTPMethod.DELETE) @RabbitMQ(oneWay = true)\n"
            + "    void reset();\n"
            + "    @REST(path = \"/find/{path}\")\n"
            + "    String find(@RESTParam(RESTParamEnum.PATHPARAM) String path, @RESTParam(RESTParamEnum.QUERYPARAM) String status);\n"
            + "}\n";

    private static boolean compile(Path out, List<String> options, File... sources) throws Exception {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            return javac.getTask(null, files, null, options, null, files.getJavaFileObjects(sources)).call();
        }
    }

    @Test
    public void serviceDefInterfaceGeneratesCompilingClientAndImpl() throws Exception {
        Path dir = Files.createTempDirectory("codegen");
        Path gen = dir.resolve("gen");
        Path classes = Files.createDirectories(dir.resolve("classes"));
        File source = dir.resolve("src/com/acme/greet/interfaces/IGreetService.java").toFile();
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), INTERFACE.getBytes(StandardCharsets.UTF_8));
        String cp = System.getProperty("java.class.path");

        // javac finds the processor by its registration on the processor path
        assertTrue(compile(classes, Arrays.asList("-d", classes.toString(), "-cp", cp, "-processorpath", cp,
                "-Agen.src.dir=" + gen, "-Agen.impl=true"), source));

        Path pkg = gen.resolve("com/acme/greet");
        File client = pkg.resolve("client/GreetServiceClient.java").toFile();
        File impl = pkg.resolve("impl/GreetServiceImpl.java").toFile();
        File[] rest = {pkg.resolve("rs/IGreetServiceStreamingOutput.java").toFile(), pkg.resolve("rs/GreetServiceRestImpl.java").toFile(),
                pkg.resolve("rs/ext/GreetServiceRestExtImpl.java").toFile(), pkg.resolve("rs/client/GreetServiceHttpClient.java").toFile(),
                pkg.resolve("rabbitmq/GreetServiceRabbitMQImpl.java").toFile(), pkg.resolve("rabbitmq/client/GreetServiceMQClient.java").toFile()};
        String clientXml = new String(Files.readAllBytes(pkg.resolve("config/greetservice-client.xml")), StandardCharsets.UTF_8);
        String svcXml = new String(Files.readAllBytes(pkg.resolve("config/greetservice-svc.xml")), StandardCharsets.UTF_8);
        assertTrue(clientXml, clientXml.contains("id=\"greetServiceClientImpl\" class=\"com.acme.greet.client.GreetServiceClient\""));
        assertTrue(svcXml, svcXml.contains("id=\"greetServiceImpl\" class=\"com.acme.greet.impl.GreetServiceImpl\""));

        assertTrue(compile(classes, Arrays.asList("-d", classes.toString(), "-cp", cp + File.pathSeparator + classes,
                "-proc:none"), client, impl, rest[0], rest[1], rest[2], rest[3], rest[4], rest[5]));

        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()}, getClass().getClassLoader())) {
            Class<?> api = loader.loadClass("com.acme.greet.interfaces.IGreetService");
            Object service = Proxy.newProxyInstance(loader, new Class<?>[] {api},
                    (proxy, method, args) -> method.getName().equals("greet") ? args[0] + " x" + args[1] : null);
            Object clientObj = loader.loadClass("com.acme.greet.client.GreetServiceClient").getDeclaredConstructor().newInstance();
            clientObj.getClass().getMethod("setService", api).invoke(clientObj, service);
            assertEquals("Ann x2", api.getMethod("greet", String.class, int.class).invoke(clientObj, "Ann", 2));

            Class<?> resource = loader.loadClass("com.acme.greet.rs.GreetServiceRestImpl");
            assertEquals("/greet", resource.getAnnotation(javax.ws.rs.Path.class).value());
            java.lang.reflect.Method greet = resource.getMethod("greet", String.class, int.class);
            assertTrue(greet.isAnnotationPresent(javax.ws.rs.GET.class));
            assertEquals("/{name}", greet.getAnnotation(javax.ws.rs.Path.class).value());
            assertTrue(resource.getMethod("reset").isAnnotationPresent(javax.ws.rs.DELETE.class));
        }
    }

    @Test
    public void serviceDefOutsideAnInterfacesPackageGeneratesUnderItsOwnPackage() throws Exception {
        Path dir = Files.createTempDirectory("codegen");
        Path classes = Files.createDirectories(dir.resolve("classes"));
        File source = dir.resolve("src/com/acme/hello/IHelloService.java").toFile();
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), ("package com.acme.hello;\n"
                + "@com.syratec.svc.base.annotations.ServiceDef(name = \"helloService\", description = \"Says hello\")\n"
                + "public interface IHelloService {\n    String hello(String name);\n}\n").getBytes(StandardCharsets.UTF_8));
        String cp = System.getProperty("java.class.path");
        assertTrue(compile(classes, Arrays.asList("-d", classes.toString(), "-cp", cp, "-processorpath", cp,
                "-Agen.src.dir=" + dir.resolve("gen")), source));
        String client = new String(Files.readAllBytes(dir.resolve("gen/com/acme/hello/client/HelloServiceClient.java")), StandardCharsets.UTF_8);
        assertTrue(client, client.contains("package com.acme.hello.client;"));
    }
}
