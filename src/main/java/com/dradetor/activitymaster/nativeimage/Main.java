/*
 * Runs a smoke test of core key-store and geography search queries against a live PostgreSQL
 * database through Hibernate Reactive with Mutiny. main reads connection settings from three
 * required environment variables, builds a reactive registry and session factory, then runs the
 * core check and the geography check in that order. Each check creates its own schemas and fixture
 * rows with native SQL inside a transaction marked for rollback, calls the code under test, and
 * blocks for the result. A wrong result throws IllegalStateException, and only a full pass prints
 * the success line.
 */
package com.dradetor.activitymaster.nativeimage;

import com.dradetor.activitymaster.fsdm.db.entities.enterprise.Enterprise;
import com.dradetor.activitymaster.fsdm.db.entities.systems.Systems;
import com.dradetor.activitymaster.fsdm.encryption.EnterpriseDataKey;
import com.dradetor.activitymaster.fsdm.encryption.EnterpriseKeyStore;
import com.dradetor.activitymaster.geography.GeographyService;
import com.dradetor.activitymaster.geography.services.enumerations.GeographyClassifications;

import io.smallrye.mutiny.Uni;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.bytecode.internal.none.BytecodeProviderImpl;
import org.hibernate.bytecode.spi.BytecodeProvider;
import org.hibernate.reactive.mutiny.Mutiny;
import org.hibernate.reactive.provider.ReactiveServiceRegistryBuilder;

public final class Main
{
    /**
     * Bounds each whole transaction's await, not each statement; if it runs longer, await().atMost
     * fails with a timeout exception and main ends without the success line.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Shared by the fixture rows, the key lookup and the search's Systems value, so queries that
     * filter on enterprise find the inserted rows.
     */
    private static final UUID ENTERPRISE_ID = UUID.fromString("00000000-0000-0000-0000-000000000001");

    private Main()
    {
    }

    public static void main(String[] args)
    {
        // The environment variables are read while these arguments are evaluated, so a missing one
        // fails before any registry is built. JDBC metadata access is disabled so boot does not
        // query the database, and the bytecode provider comes from Hibernate's internal none
        // package.
        StandardServiceRegistry registry = new ReactiveServiceRegistryBuilder()
                .applySetting("jakarta.persistence.jdbc.url", requiredEnvironment("AM_POSTGRES_URL"))
                .applySetting("jakarta.persistence.jdbc.user", requiredEnvironment("AM_POSTGRES_USER"))
                .applySetting("jakarta.persistence.jdbc.password", requiredEnvironment("AM_POSTGRES_PASSWORD"))
                .applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect")
                .applySetting("hibernate.boot.allow_jdbc_metadata_access", false)
                .applySetting("jakarta.persistence.validation.mode", "none")
                .addService(BytecodeProvider.class, new BytecodeProviderImpl())
                .build();
        // The factory is closed by try-with-resources before the finally block destroys the
        // registry, and the registry is destroyed even if building the factory throws.
        try (SessionFactory factory = new MetadataSources(registry).buildMetadata().buildSessionFactory())
        {
            var reactive = factory.unwrap(Mutiny.SessionFactory.class);
            // If this check throws, the geography check never runs.
            checkCore(reactive);
            checkGeography(reactive);
        }
        finally
        {
            ReactiveServiceRegistryBuilder.destroy(registry);
        }
        System.out.println("ActivityMaster Core and Geography PostgreSQL queries passed");
    }

    private static void checkCore(Mutiny.SessionFactory factory)
    {
        var store = new EnterpriseKeyStore();
        // The only key row the test inserts; its id is compared with whatever load returns.
        var fixture = new EnterpriseDataKey(
                "smoke-key", ENTERPRISE_ID, "fixture", "fixture", true);
        var rows = factory.withTransaction((session, transaction) -> {
            // Rolling back discards the security schema and table afterwards, so a rerun can
            // create them again; the database must not already hold a security schema.
            transaction.markForRollback();
            // Each chain step starts only after the previous one completes, and the list from load
            // becomes the transaction's result.
            return session.createNativeQuery("create schema security").executeUpdate()
                    .chain(() -> session.createNativeQuery("""
                            create table security.enterpriseencryptionkey (
                                keyid text primary key, enterpriseid uuid not null, keyreference text not null,
                                wrappedkey text not null, active boolean not null
                            )
                            """).executeUpdate())
                    .chain(() -> store.insert(session, fixture))
                    .chain(() -> store.load(session, ENTERPRISE_ID));
        }).await().atMost(TIMEOUT);
        // Passes only when exactly one row comes back and it has the fixture's id and reports
        // active.
        if(rows.size() != 1
                || !fixture.getId().equals(rows.getFirst().getId())
                || !rows.getFirst().isActive())
        {
            throw new IllegalStateException("ActivityMaster Core returned an unexpected fixture row");
        }
    }

    private static void checkGeography(Mutiny.SessionFactory factory)
    {
        // searchPlaces receives this Systems value, whose Enterprise carries the shared id.
        var system = new Systems().setEnterpriseID(new Enterprise(ENTERPRISE_ID, "Smoke", "Smoke"));
        var service = new GeographyService();
        // Uses a stateless session, also rolled back, so none of the fixture tables remain.
        var places = factory.withStatelessTransaction((session, transaction) -> {
            transaction.markForRollback();
            return geographyFixture(sql -> session.createNativeQuery(sql).executeUpdate())
                    .chain(() -> session.createNativeQuery("""
                            insert into classification.classification values (1, :country, :enterprise), (2, :town, :enterprise)
                            """)
                            .setParameter("country", GeographyClassifications.Country.toString())
                            .setParameter("town", GeographyClassifications.Town.toString())
                            .setParameter("enterprise", ENTERPRISE_ID).executeUpdate())
                    .chain(() -> session.createNativeQuery("""
                            insert into geography.geography values
                                (1, 'ZA', 1, 1, :enterprise, '-infinity', 'infinity'),
                                (2, 'Cape Town', 2, 1, :enterprise, '-infinity', 'infinity'),
                                (3, 'Cape Decoy', 2, 2, :enterprise, '-infinity', 'infinity'),
                                (4, 'Cape Unlinked', 2, 1, :enterprise, '-infinity', 'infinity')
                            """).setParameter("enterprise", ENTERPRISE_ID).executeUpdate())
                    .chain(() -> session.createNativeQuery("""
                            insert into geography.geographyxgeography values
                                (1, 2, :enterprise, '-infinity', 'infinity'),
                                (1, 3, :enterprise, '-infinity', 'infinity')
                            """).setParameter("enterprise", ENTERPRISE_ID).executeUpdate())
                    .chain(() -> service.searchPlaces(session, "ZA", "cape", 10, system, new UUID[0]));
        }).await().atMost(TIMEOUT);
        // In the fixture, Cape Town is linked to ZA and has active flag 1, whose allowaccess is 1.
        // Cape Decoy is linked but has flag 2, whose allowaccess is 0. Cape Unlinked has flag 1
        // but no link. So a search for "cape" under ZA must return only Cape Town.
        if(!places.equals(List.of("Cape Town")))
        {
            throw new IllegalStateException("Geography returned unexpected places: " + places);
        }
    }

    /**
     * Returns a single lazy Uni that runs the schema and table setup through the supplied
     * executor. Its item is the update count of the last statement, or 0 if the list were empty.
     */
    private static Uni<Integer> geographyFixture(Function<String, Uni<Integer>> execute)
    {
        var statements = List.of(
                "create schema dbo",
                "create schema classification",
                "create schema geography",
                "create table dbo.activeflag (activeflagid integer primary key, allowaccess integer not null)",
                "insert into dbo.activeflag values (1, 1), (2, 0)",
                """
                create table classification.classification (
                    classificationid integer primary key, classificationname text not null, enterpriseid uuid not null
                )
                """,
                """
                create table geography.geography (
                    geographyid integer primary key, geographyname text not null, classificationid integer not null,
                    activeflagid integer not null, enterpriseid uuid not null,
                    effectivefromdate timestamptz not null, effectivetodate timestamptz not null
                )
                """,
                """
                create table geography.geographyxgeography (
                    parentgeographyid integer not null, childgeographyid integer not null, enterpriseid uuid not null,
                    effectivefromdate timestamptz not null, effectivetodate timestamptz not null
                )
                """);
        // Runs the statements one after another
        Uni<Integer> chain = Uni.createFrom().item(0);
        for(var statement : statements)
        {
            // Each statement is wrapped in a supplier, so it executes only when the previous step
            // has completed. Applying execute eagerly would start every statement at once.
            chain = chain.chain(() -> execute.apply(statement));
        }
        return chain;
    }

    /**
     * Treats an unset variable and a blank one alike, failing with the variable's name so the
     * missing setting is clear.
     */
    private static String requiredEnvironment(String name)
    {
        var value = System.getenv(name);
        if(value == null || value.isBlank())
        {
            throw new IllegalArgumentException("Set " + name + " before running the smoke test");
        }
        return value;
    }
}
