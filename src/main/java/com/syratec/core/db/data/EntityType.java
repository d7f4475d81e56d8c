package com.syratec.core.db.data;

/**
 * The kinds of database an entity config (and a Query) can point at. Names are read from the
 * "<namespace>.entityType" property with valueOf, so they must not be renamed.
 */
public enum EntityType {
    VCC_MAIN_DB,
    VCC_MAIN_CUST_REPLICA,
    CUSTOMER_DB,
    SCC_MAIN_DB,
    SCC_CUSTOMER_DB
}
