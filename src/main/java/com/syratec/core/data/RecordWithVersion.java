/*
 * Mutable holder that pairs a value with an Integer generation number, so the two travel together;
 * both fields may be null, and the no-argument constructor leaves them so until the setters are
 * called.
 */
package com.syratec.core.data;

public class RecordWithVersion {

    private Integer generation;
    private Object value;

    public RecordWithVersion() {
    }

    public RecordWithVersion(Integer generation, Object value) {
        this.generation = generation;
        this.value = value;
    }

    public Integer getGeneration() {
        return generation;
    }

    public void setGeneration(Integer generation) {
        this.generation = generation;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "RecordWithVersion{" +
                "generation=" + generation +
                ", value=" + value +
                '}';
    }
}
