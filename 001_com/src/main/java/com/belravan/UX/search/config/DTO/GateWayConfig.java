/*
 * Integer settings with defaults: DefaultCommitSize 20000, ThreadOptionsBatchWrite 4, and trigger
 * and sleep sizes 2000 and 100.
 */
package com.belravan.UX.search.config.DTO;

public class GateWayConfig
{

    public int DefaultCommitSize = 20000;

    public int ThreadOptionsBatchWrite = 4;

    public int ElasticInComingTriggerByShapeSize = 2000;

    public int ElasticInComingSleepByShapeSize = 100;

}
