/*
 * Checks that the key store reads back the keys of the asked enterprise alone, each field as
 * written, in a transaction that is rolled back.
 */
package com.dradetor.activitymaster.fsdm.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dradetor.activitymaster.TestDatabase;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EnterpriseKeyStoreTest
{
    @Test
    void loadReturnsEveryKeyOfTheEnterpriseAndNoOther()
    {
        // A fresh random enterprise id keeps these rows apart from whatever keys the database
        // already holds.
        var enterprise = UUID.randomUUID();
        var store = new EnterpriseKeyStore();
        var keys = TestDatabase.run(factory -> factory.withTransaction((session, transaction) -> {
            // Marking the transaction for rollback first undoes the schema, the table and the rows
            // when it ends, since PostgreSQL DDL is transactional. The keys have already been read
            // by then.
            transaction.markForRollback();
            // create schema fails if security already exists, so the database must not have it.
            // Each step is chained so that the inserts run in order on the same session, after the
            // table exists.
            return session.createNativeQuery("create schema security").executeUpdate()
                    .chain(() -> session.createNativeQuery("""
                            create table security.enterpriseencryptionkey (keyid text primary key, enterpriseid uuid,
                                keyreference text, wrappedkey text, active boolean)
                            """).executeUpdate())
                    .chain(() -> store.insert(session, new EnterpriseDataKey("a", enterprise, "ref-a", "wrap-a", true)))
                    .chain(() -> store.insert(session, new EnterpriseDataKey("b", enterprise, "ref-b", "wrap-b", false)))
                    .chain(() -> store.insert(session, new EnterpriseDataKey("c", UUID.randomUUID(), "ref-c", "wrap-c", true)))
                    .chain(() -> store.load(session, enterprise));
        }));
        // load has no order by, so the keys are sorted by id before the comparison. Each key is
        // flattened to its five fields so that one assertEquals checks them all.
        var seen = keys.stream()
                .sorted(Comparator.comparing(EnterpriseDataKey::getId))
                .map(key -> List.of(key.getId(), key.getEnterpriseId(), key.getKeyReference(), key.getWrappedKey(), key.isActive()))
                .toList();
        // Key c belongs to another random enterprise and must be absent. Key b shows that an
        // inactive key still comes back, with false kept.
        assertEquals(List.of(List.of("a", enterprise, "ref-a", "wrap-a", true),
                List.of("b", enterprise, "ref-b", "wrap-b", false)), seen);
    }
}
