/*
 * One enterprise's data key as stored in security.enterpriseencryptionkey: its id, the enterprise
 * it belongs to, the reference and wrapped form of the key, and whether it is active.
 */
package com.dradetor.activitymaster.fsdm.encryption;

import java.util.UUID;

public final class EnterpriseDataKey
{
    private final String id;
    private final UUID enterpriseId;
    private final String keyReference;
    private final String wrappedKey;
    private final boolean active;

    public EnterpriseDataKey(String id, UUID enterpriseId, String keyReference, String wrappedKey, boolean active)
    {
        this.id = id;
        this.enterpriseId = enterpriseId;
        this.keyReference = keyReference;
        this.wrappedKey = wrappedKey;
        this.active = active;
    }

    public String getId()
    {
        return id;
    }

    public UUID getEnterpriseId()
    {
        return enterpriseId;
    }

    public String getKeyReference()
    {
        return keyReference;
    }

    public String getWrappedKey()
    {
        return wrappedKey;
    }

    public boolean isActive()
    {
        return active;
    }
}
