/*
 * An enterprise: the owner that the geography, link and classification rows are scoped to by id.
 */
package com.dradetor.activitymaster.fsdm.db.entities.enterprise;

import java.util.UUID;

public final class Enterprise
{
    private final UUID id;
    private final String name;
    private final String description;

    public Enterprise(UUID id, String name, String description)
    {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public UUID getId()
    {
        return id;
    }
}
