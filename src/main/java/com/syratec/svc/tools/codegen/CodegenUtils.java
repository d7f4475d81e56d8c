/*
 * Turns operation and service definitions into Java source fragments for code templates, and
 * reformats generated source files in place. The string builders read an OperationDefinition's
 * parameters, REST path and return definition. They return text to paste into generated code, such
 * as string-concatenation expressions, a service call that casts an inputs array, or a
 * Swagger-style response attribute. getNonOverLoadedMethods reduces a ServiceDefinition's
 * operations to the names used once, and format rewrites a file through the Eclipse JDT formatter.
 * The instance methods keep no state, so they can be called in any order.
 */
package com.syratec.svc.tools.codegen;

import com.syratec.svc.base.annotations.RESTParamEnum;
import com.syratec.svc.tools.codegen.data.OperationDefinition;
import com.syratec.svc.tools.codegen.data.ServiceDefinition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jdt.core.formatter.DefaultCodeFormatterConstants;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.TextEdit;

public class CodegenUtils {
    /**
     * Lowercases only the first character, so "SecurityService" becomes "securityService"; an
     * empty string throws StringIndexOutOfBoundsException from charAt.
     */
    public static String getFirstCharSmall(String value) {
        char first = Character.toLowerCase(value.charAt(0));
        return first + value.substring(1);
    }

    /**
     * Turns each path variable into a concatenation break for use inside a double-quoted literal:
     * /users/{id}/items becomes /users/"+id+"/items, so the generated code reads
     * "/users/"+id+"/items". The text inside the braces becomes a Java expression, so it has to
     * match a variable in scope where the fragment lands.
     */
    public String getPathParameters(final OperationDefinition method) {
        String path = method.getRestDefinition().getPath();
        path = path.replace("{", "\"+");
        path = path.replace("}", "+\"");
        return path;
    }

    /**
     * Returns the name of the first parameter with no REST annotation, or null when every
     * parameter is annotated or the list is empty.
     */
    public String getNonAnnotatedparam(OperationDefinition method) {
        for (OperationDefinition.Parameter param : method.getParams()) {
            String restAnnotation = param.getRestAnnotation();
            if (restAnnotation == null) {
                return param.getName();
            }
        }
        return null;
    }

    /**
     * Builds a Java expression for the query string from the parameters annotated as QUERYPARAM,
     * in parameter order.
     */
    public String geturlParams(final OperationDefinition method) {
        String queryparam = "";
        for (OperationDefinition.Parameter param : method.getParams()) {
            String restAnnotation = param.getRestAnnotation();
            if (restAnnotation != null && restAnnotation.equals(RESTParamEnum.QUERYPARAM.toString())) {
                // Each parameter adds "name="+name+"&"+, so a trailing +"&"+ is left after the
                // loop and has to be cut off.
                queryparam += "\"" + param.getName() + "=\"+" + param.getName() + "+\"&\"+";
            }
        }
        if (!queryparam.equals("")) {
            // For parameters a and b the text is "?"+"a="+a+"&"+"b="+b+"&"+ before the cut;
            // dropping the last 5 characters removes exactly +"&"+ and leaves
            // "?"+"a="+a+"&"+"b="+b.
            queryparam = "\"?\"+" + queryparam;
            queryparam = queryparam.substring(0, queryparam.length() - 5);
        } else {
            // With no query parameters the result is the literal "", so the fragment still
            // concatenates as an expression.
            queryparam = "\"\"";
        }
        return queryparam;
    }


    /**
     * Produces the tail of a Swagger-style response attribute, including the closing parenthesis,
     * so the template supplies only the opening part.
     */
    public String getSwaggerResponseString(OperationDefinition def) {
        String retVal = "response=";
        // Void operations map to Void.class; returnType has to be set here, because equals is
        // called on it directly.
        if (def.getReturnType().equals("void")) {
            retVal = retVal + "Void.class)";
        } else if (def.getReturnDefinition() != null && def.getReturnDefinition().getType() != null) {
            String container = def.getReturnDefinition().getContainer();
            // A Collection container is reported as List, so a Collection of Foo yields
            // response=Foo.class, responseContainer="List").
            if ((container != null) && container.equals("Collection")) {
                container = "List";
            }
            retVal = retVal + def.getReturnDefinition().getType() + ".class, responseContainer=\"" + container + "\")";
        } else {
            retVal = retVal + def.getReturnType() + ".class)";
        }
        return retVal;
    }

    /**
     * Escapes every double quote that is not already preceded by a backslash and copies the text
     * between quotes unchanged: a"b\"c becomes a\"b\"c. Null and strings without quotes are
     * returned as given.
     */
    public String escapeQuotes(String string) {
        int next = string == null ? -1 : string.indexOf('\"');
        if (next > -1) {
            StringBuilder builder = new StringBuilder();
            int lastPos = 0;

            while (next > -1) {
                // Copies the span up to the quote and leaves lastPos on the quote; an
                // already-escaped quote is then carried along with the next span instead of being
                // copied here.
                if (next != lastPos) {
                    builder.append(string.substring(lastPos, next));
                    lastPos = next;
                }

                if (next == 0 || string.charAt(next - 1) != '\\') {
                    builder.append("\\\"");
                    // Moving past the original quote keeps it from being copied again, because its
                    // escaped form was just appended.
                    ++lastPos;
                }

                next = string.indexOf('\"', next + 1);
            }

            // Appends whatever follows the last quote, if anything does.
            if (lastPos < string.length()) {
                builder.append(string.substring(lastPos));
            }

            return builder.toString();
        } else {
            return string;
        }
    }

    /**
     * Splits on line feeds only, so a carriage return stays at the end of each line, and
     * String.split drops trailing empty lines. A null input gives a single empty line, so callers
     * can iterate without a null check.
     */
    public String[] splitStringsByNewLine(String x) {
        if (x != null) {
            String ss[] = x.split("\\n");
            return ss;
        } else {
            String ss[] = {""};
            return ss;
        }
    }

    /**
     * Builds the dispatch line, casting each element of an inputs array to the declared parameter
     * type: foo(String, int) with a return value gives returnObj = service.foo((String)inputs[0] ,
     * (int)inputs[1]);. Only a return type of exactly "void" omits the assignment; a null return
     * type still assigns.
     */
    public String getExecutionString(OperationDefinition def) {
        String retValue = "";
        if ((def.getReturnType() != null) && "void".equals(def.getReturnType())) {
            retValue = "service." + def.getName() + "(";
        } else {
            retValue = "returnObj = service." + def.getName() + "(";
        }
        List<OperationDefinition.Parameter> params = def.getParams();
        boolean first = true;
        int i = 0;
        for (OperationDefinition.Parameter param : params) {
            if (!first) {
                retValue += " , ";
            } else {
                first = false;
            }
            String type = param.getType();
            // The index advances once per parameter, so inputs must hold the arguments in
            // declaration order.
            retValue = retValue + "(" + type + ")inputs[" + i++ + "]";
        }
        retValue += ");";
        return retValue;
    }


    /**
     * Returns the operations whose name occurs once in the service; every operation that shares
     * its name with another is dropped, however many share it.
     */
    public static Collection<OperationDefinition> getNonOverLoadedMethods(ServiceDefinition service) {
        Set<OperationDefinition> operations = service.getOperationDefinitions();
        Map<String, Long> map = new HashMap<String, Long>();
        Map<String, OperationDefinition> retValHolder = new HashMap<>();
        for (OperationDefinition def : operations) {
            String name = def.getName();
            Long l = map.get(name);
            if (l == null) {
                map.put(name, 1L);
                retValHolder.put(name, def);
            } else {
                // The map keeps the name after the first removal, so a third or later occurrence
                // also lands here and is not added back.
                retValHolder.remove(name);
            }
        }
        map.clear();

        return retValHolder.values();
    }

    private void test() {

    }

        /**
         * Turns dashed text into camel case by dropping each dash and uppercasing the character
         * after it: "foo-bar" becomes "fooBar", "a--b" becomes "aB", and a trailing dash is simply
         * removed. Its body matches dashToUpperCase.
         */
        public static String createStaticVariable(String input) {
            StringBuilder result = new StringBuilder();
            boolean toUpper = false;

            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (c == '-') {
                    toUpper = true;
                } else {
                    result.append(toUpper ? Character.toUpperCase(c) : c);
                    toUpper = false;
                }
            }

            return result.toString();
        }

    /**
     * Same conversion as createStaticVariable: "max-retry-count" becomes "maxRetryCount"; a null
     * input throws NullPointerException at input.length().
     */
    public static String dashToUpperCase(String input) {

        StringBuilder result = new StringBuilder();
        boolean toUpper = false;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '-') {
                toUpper = true;
            } else {
                result.append(toUpper ? Character.toUpperCase(c) : c);
                toUpper = false;
            }
        }

        return result.toString();
    }

    //=====================================================================// ECLIPSE CODE FORMATTER // =====================================================================
    public static void format(final String fileName){
        // Reformats a Java source file in place, starting from the Eclipse default formatter
        // settings with Java 1.7 compliance and adding one-per-line wrapping for enum constants.
        Map options = DefaultCodeFormatterConstants.getEclipseDefaultSettings();
        options.put(JavaCore.COMPILER_COMPLIANCE, JavaCore.VERSION_1_7);
        options.put(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, JavaCore.VERSION_1_7);
        options.put(JavaCore.COMPILER_SOURCE, JavaCore.VERSION_1_7);
        //one enum constant per line, indented on column
        options.put(DefaultCodeFormatterConstants.FORMATTER_ALIGNMENT_FOR_ENUM_CONSTANTS,
                DefaultCodeFormatterConstants.createAlignmentValue(true,
                        DefaultCodeFormatterConstants.WRAP_ONE_PER_LINE,
                        DefaultCodeFormatterConstants.INDENT_ON_COLUMN));
        final org.eclipse.jdt.core.formatter.CodeFormatter codeFormatter = ToolFactory
                .createCodeFormatter(options);
        String source = null;
        try {
            String seperator = System.getProperty("line.separator");
            StringBuffer buffer = new StringBuffer();
            Scanner s = null;
            try {
                s = new Scanner(new BufferedReader(new FileReader(fileName)));
                while (s.hasNextLine()) {
                    // A separator is prepended to every line, so the source starts with an empty
                    // line and the file's own line endings are replaced by the platform separator.
                    buffer.append(seperator+s.nextLine());
                }
            }  finally {
                if (s!=null) {
                    s.close();
                }
            }
            source = buffer.toString();
        } catch (IOException e) {
            System.err.println("Could not retrieve the source");
            e.printStackTrace();
            return;
        }
        // Formats the whole text as one compilation unit with no initial indentation.
        final TextEdit edit = codeFormatter
                .format(
                        org.eclipse.jdt.core.formatter.CodeFormatter.K_COMPILATION_UNIT,
                        source, 0, source.length(), 0,
                        System.getProperty("line.separator"));
        final IDocument document = new Document(source);
        try {
            // If applying the edit fails, the error is printed and the document, which still holds
            // the unformatted text, is written back anyway.
            edit.apply(document);
        } catch (MalformedTreeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        File myFoo = new File(fileName);
        try {
            // Overwrites the file with the document text encoded in the platform default charset.
            FileOutputStream fooStream = new FileOutputStream(myFoo, false); // false to overwrite
            byte[] myBytes = document.get().getBytes();
            fooStream.write(myBytes);
            fooStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
