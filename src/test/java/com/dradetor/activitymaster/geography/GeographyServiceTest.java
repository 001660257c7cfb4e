/*
 * Checks the place search's enterprise, link-date and maxResults rules on Main's own fixture
 * tables, in a transaction that is rolled back.
 */
package com.dradetor.activitymaster.geography;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dradetor.activitymaster.TestDatabase;
import com.dradetor.activitymaster.fsdm.db.entities.enterprise.Enterprise;
import com.dradetor.activitymaster.fsdm.db.entities.systems.Systems;
import com.dradetor.activitymaster.nativeimage.Main;

import io.smallrye.mutiny.Uni;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class GeographyServiceTest
{
    @Test
    @SuppressWarnings("unchecked")
    void searchLeavesOutOtherEnterprisesEndedLinksAndMatchesBeyondMaxResults() throws Exception
    {
        // geographyFixture is private to Main, so it is found by reflection and made accessible.
        // Its result is used as the Uni that sets up the tables before the inserts below.
        Method fixture = Main.class.getDeclaredMethod("geographyFixture", Function.class);
        fixture.setAccessible(true);
        // mine is the system's enterprise; other owns rows the search must leave out.
        var mine = UUID.randomUUID();
        var other = UUID.randomUUID();
        var system = new Systems().setEnterpriseID(new Enterprise(mine, "Test", "Test"));
        var places = TestDatabase.run(factory -> factory.withStatelessTransaction((session, transaction) -> {
            // Everything done here, the fixture's tables included, is rolled back when the
            // stateless transaction ends.
            transaction.markForRollback();
            // execute binds both :mine and :other on each statement, and every insert below names
            // both. plain binds nothing and is what the fixture receives.
            Function<String, Uni<Integer>> execute = sql -> session.createNativeQuery(sql)
                    .setParameter("mine", mine).setParameter("other", other).executeUpdate();
            Function<String, Uni<Integer>> plain = sql -> session.createNativeQuery(sql).executeUpdate();
            Uni<Integer> tables;
            try
            {
                // The target is null because the method is static; the unchecked cast to
                // Uni<Integer> is what the SuppressWarnings covers.
                tables = (Uni<Integer>) fixture.invoke(null, plain);
            }
            catch(ReflectiveOperationException e)
            {
                // Reflection failures are rethrown unchecked because the lambda cannot throw
                // checked exceptions.
                throw new IllegalStateException(e);
            }
            // Searching "CAPE" under ZA with maxResults 2: Cape Alpha drops out because its rows
            // belong to the other enterprise, and Cape Anchor because its link ended a day ago. Of
            // Cape Agulhas, Cape Town and Cape Vidal, sorted by name, only the first two fit. The
            // upper-case search shows that the match ignores case.
            return tables
                    .chain(() -> execute.apply("""
                            insert into classification.classification values
                                (1, 'Country', :mine), (2, 'Town', :mine), (3, 'Town', :other)
                            """))
                    .chain(() -> execute.apply("""
                            insert into geography.geography values
                                (1, 'ZA', 1, 1, :mine, '-infinity', 'infinity'),
                                (2, 'Cape Agulhas', 2, 1, :mine, '-infinity', 'infinity'),
                                (3, 'Cape Alpha', 3, 1, :other, '-infinity', 'infinity'),
                                (4, 'Cape Anchor', 2, 1, :mine, '-infinity', 'infinity'),
                                (5, 'Cape Town', 2, 1, :mine, '-infinity', 'infinity'),
                                (6, 'Cape Vidal', 2, 1, :mine, '-infinity', 'infinity')
                            """))
                    .chain(() -> execute.apply("""
                            insert into geography.geographyxgeography values
                                (1, 2, :mine, '-infinity', 'infinity'), (1, 3, :other, '-infinity', 'infinity'),
                                (1, 4, :mine, '-infinity', now() - interval '1 day'), (1, 5, :mine, '-infinity', 'infinity'),
                                (1, 6, :mine, '-infinity', 'infinity')
                            """))
                    .chain(() -> new GeographyService().searchPlaces(session, "ZA", "CAPE", 2, system));
        }));
        // The list is compared in order, so this also checks the service's sort by name.
        assertEquals(List.of("Cape Agulhas", "Cape Town"), places);
    }
}
