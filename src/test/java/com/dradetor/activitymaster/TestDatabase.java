/*
 * Test helper: opens a reactive session factory on the database that AM_POSTGRES_URL,
 * AM_POSTGRES_USER and AM_POSTGRES_PASSWORD name, runs one piece of work on it, and closes it.
 */
package com.dradetor.activitymaster;

import io.smallrye.mutiny.Uni;

import java.time.Duration;
import java.util.function.Function;

import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.reactive.mutiny.Mutiny;
import org.hibernate.reactive.provider.ReactiveServiceRegistryBuilder;

public final class TestDatabase
{
    private TestDatabase()
    {
    }

    /**
     * Each call builds its own registry and session factory, passes the factory's Mutiny view to
     * work, and blocks for the item of the returned Uni, which must arrive within 30 seconds or
     * the call fails with a timeout.
     */
    public static <T> T run(Function<Mutiny.SessionFactory, Uni<T>> work)
    {
        // The JDBC URL, user and password come straight from the environment, and no other
        // settings are applied here.
        StandardServiceRegistry registry = new ReactiveServiceRegistryBuilder()
                .applySetting("jakarta.persistence.jdbc.url", System.getenv("AM_POSTGRES_URL"))
                .applySetting("jakarta.persistence.jdbc.user", System.getenv("AM_POSTGRES_USER"))
                .applySetting("jakarta.persistence.jdbc.password", System.getenv("AM_POSTGRES_PASSWORD"))
                .build();
        // Try-with-resources closes the factory before the finally block destroys the registry it
        // was built from, and both steps also run when work or the wait throws.
        try (SessionFactory factory = new MetadataSources(registry).buildMetadata().buildSessionFactory())
        {
            return work.apply(factory.unwrap(Mutiny.SessionFactory.class)).await().atMost(Duration.ofSeconds(30));
        }
        finally
        {
            ReactiveServiceRegistryBuilder.destroy(registry);
        }
    }
}
