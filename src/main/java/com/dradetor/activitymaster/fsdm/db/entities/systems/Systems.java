/*
 * A system of an enterprise; the geography search takes its enterprise from here.
 */
package com.dradetor.activitymaster.fsdm.db.entities.systems;

import com.dradetor.activitymaster.fsdm.db.entities.enterprise.Enterprise;

public final class Systems
{
    private Enterprise enterpriseID;

    public Enterprise getEnterpriseID()
    {
        return enterpriseID;
    }

    /**
     * Sets the enterprise the system belongs to and returns this system, so calls can chain.
     */
    public Systems setEnterpriseID(Enterprise enterpriseID)
    {
        this.enterpriseID = enterpriseID;
        return this;
    }
}
