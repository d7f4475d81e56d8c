package com.syratec.core.app;

public interface IStartable {

    /**
     * minimal startup priority for given group
     */
    int DEFAULT_GROUP_PRIORITY = 1;

    /**
     * getStartupPriority decides start order among startables.
     */
    void start();

    void stop();

    int getStartupPriority();
}
