/*
 * Declares a no-argument code generation method whose body is empty.
 */
package com.syratec.svc.tools.codegen;

public class Codegenerator {

    public void generateCode (){}
}
