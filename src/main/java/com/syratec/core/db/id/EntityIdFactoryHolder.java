/*
 * A mutable slot for one EntityIdFactory reference, null until setFactory is called, with no
 * synchronization of its own.
 */
package com.syratec.core.db.id;

/**
 * Holds reference to EntityIdFactory instance
 */
class EntityIdFactoryHolder {
    private EntityIdFactory factory = null;

    public void setFactory(EntityIdFactory factory) {
        this.factory = factory;
    }

    public EntityIdFactory getFactory() {
        return factory;
    }
}
