/*
 * Stand-in for the in-house audit library (com.syratec.audit), which was never shipped with these
 * parts: a user named in an audit event.
 */
package com.syratec.audit.event.logger;

public class User {

    private final Long id;
    private final String name;

    private User(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public static User create(Long id, String name) {
        return new User(id, name);
    }

    @Override
    public String toString() {
        return "User[id=" + id + ", name=" + name + "]";
    }
}
