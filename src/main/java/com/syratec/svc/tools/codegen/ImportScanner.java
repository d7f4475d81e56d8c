package com.syratec.svc.tools.codegen;

import java.util.Set;
import java.util.TreeSet;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.WildcardType;
import javax.lang.model.util.ElementScanner8;

/**
 * Collects the qualified names of the types a service interface uses in its method signatures
 * (return, parameter and thrown types with their type arguments), its own methods and those of
 * its superinterfaces, so that generated classes can import them. An array imports its component
 * type; primitives and type variables give no import.
 */
public class ImportScanner extends ElementScanner8<Void, Void> {
    private final ProcessingEnvironment processingEnv;
    private final Set<String> importedTypes = new TreeSet<String>();

    public ImportScanner(ProcessingEnvironment processingEnv) {
        this.processingEnv = processingEnv;
    }

    /**
     * Returns the collected names; the set is sorted and can still be added to.
     */
    public Set<String> getImportedTypes() {
        return importedTypes;
    }

    @Override
    public Void visitType(TypeElement e, Void p) {
        for (TypeMirror superInterface : e.getInterfaces()) {
            addType(superInterface);
            scan(processingEnv.getTypeUtils().asElement(superInterface), p);
        }
        return super.visitType(e, p);
    }

    @Override
    public Void visitExecutable(ExecutableElement e, Void p) {
        addType(e.getReturnType());
        for (VariableElement param : e.getParameters()) {
            addType(param.asType());
        }
        for (TypeMirror thrown : e.getThrownTypes()) {
            addType(thrown);
        }
        return p;
    }

    private void addType(TypeMirror type) {
        if (type == null) {
            return;
        }
        if (type.getKind() == TypeKind.ARRAY) {
            addType(((ArrayType) type).getComponentType());
        } else if (type.getKind() == TypeKind.WILDCARD) {
            WildcardType wildcard = (WildcardType) type;
            addType(wildcard.getExtendsBound());
            addType(wildcard.getSuperBound());
        } else if (type.getKind() == TypeKind.DECLARED) {
            DeclaredType declared = (DeclaredType) type;
            Element element = declared.asElement();
            if (element instanceof TypeElement) {
                importedTypes.add(((TypeElement) element).getQualifiedName().toString());
            }
            for (TypeMirror arg : declared.getTypeArguments()) {
                addType(arg);
            }
        }
    }
}
