/*
 * Writes and reads enterprise data keys in security.enterpriseencryptionkey with native SQL on the
 * session it is handed. It neither opens nor ends a transaction; the caller holds it.
 */
package com.dradetor.activitymaster.fsdm.encryption;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

public final class EnterpriseKeyStore
{
    /**
     * Writes the key as one row; the item is the number of rows written.
     */
    public Uni<Integer> insert(Mutiny.Session session, EnterpriseDataKey key)
    {
        return session.createNativeQuery("""
                        insert into security.enterpriseencryptionkey (keyid, enterpriseid, keyreference, wrappedkey, active)
                        values (:id, :enterprise, :reference, :wrapped, :active)
                        """)
                .setParameter("id", key.getId())
                .setParameter("enterprise", key.getEnterpriseId())
                .setParameter("reference", key.getKeyReference())
                .setParameter("wrapped", key.getWrappedKey())
                .setParameter("active", key.isActive())
                .executeUpdate();
    }

    /**
     * Reads every key of the enterprise, active or not.
     */
    public Uni<List<EnterpriseDataKey>> load(Mutiny.Session session, UUID enterpriseId)
    {
        return session.createNativeQuery("""
                        select keyid, enterpriseid, keyreference, wrappedkey, active
                        from security.enterpriseencryptionkey where enterpriseid = :enterprise
                        """, Object[].class)
                .setParameter("enterprise", enterpriseId)
                .getResultList()
                .map(rows -> rows.stream()
                        .map(row -> new EnterpriseDataKey((String) row[0], (UUID) row[1], (String) row[2],
                                (String) row[3], (Boolean) row[4]))
                        .toList());
    }
}
