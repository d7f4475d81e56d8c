/*
 * Hands out ids from blocks reserved through EntityIdFactory.getIdFor, so storage is reached once
 * per block; the storage's offset picks a name suffix and a high base added to the start value.
 */
package com.syratec.core.db.id;

class IdHolder {
    static final int ID_RESERVATION_INCREMENT = 10;
    static final long ID_BASE_FACTOR = 100_000_000_000_000L;

    private final EntityIdFactory storage;
    private final String name;
    private long startValue;
    private long id;
    private long reservedId;

    public IdHolder(EntityIdFactory storage, String name, long startValue) {
        this.storage = storage;

        long offset = storage.getOffset();
        long multiplier = offset - 1;
        long base = computeBase(multiplier);

        // An offset of 1 gives multiplier 0, so the plain name and a zero base are used.
        this.name = multiplier > 0 ? name + "_" + multiplier : name;
        this.startValue = base + (startValue % ID_BASE_FACTOR);

        id = 0;
        reservedId = 0;
    }

    /**
     * Multiplier 12 gives 2 * ID_BASE_FACTOR + 1 * (ID_BASE_FACTOR / 10), that is
     * 210,000,000,000,000.
     */
    static long computeBase(long multiplier) {
        // The lowest two digits of the multiplier select the base
        return ((multiplier % 10) * ID_BASE_FACTOR) + (((multiplier / 10) % 10) * (ID_BASE_FACTOR / 10));
    }


    public synchronized long getNextId() {
        return getNextId(ID_RESERVATION_INCREMENT);
    }

    public synchronized long getNextId(int reservedCount) {
        // When the block is used up, a new one starts at the returned id: a return of 500 with
        // count 10 hands out 500..509 before the next fetch.
        if (id >= reservedId) {
            id = storage.getIdFor(name, startValue, reservedCount);
            reservedId = id + reservedCount;
        }
        return id++;
    }
}
