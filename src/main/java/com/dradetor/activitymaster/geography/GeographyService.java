/*
 * Searches the geography tables with native SQL on the stateless session it is handed. It neither
 * opens nor ends a transaction; the caller holds it.
 */
package com.dradetor.activitymaster.geography;

import com.dradetor.activitymaster.fsdm.db.entities.systems.Systems;
import com.dradetor.activitymaster.geography.services.enumerations.GeographyClassifications;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

public final class GeographyService
{
    /**
     * Returns, sorted by name and at most maxResults of them, the names of the towns linked as
     * children of the country named parentName whose names contain search, ignoring case. Only
     * places whose active flag allows access, whose geography row and link are in effect now, and
     * whose geography, link and classification rows belong to the system's enterprise are
     * returned. No table holds identity tokens, so identityToken filters nothing.
     */
    public Uni<List<String>> searchPlaces(Mutiny.StatelessSession session, String parentName, String search,
            int maxResults, Systems system, UUID... identityToken)
    {
        return session.createNativeQuery("""
                        select place.geographyname
                        from geography.geography place
                        join classification.classification placeclass on placeclass.classificationid = place.classificationid
                        join dbo.activeflag flag on flag.activeflagid = place.activeflagid
                        join geography.geographyxgeography link on link.childgeographyid = place.geographyid
                        join geography.geography parent on parent.geographyid = link.parentgeographyid
                        join classification.classification parentclass on parentclass.classificationid = parent.classificationid
                        where placeclass.classificationname = :town
                          and parentclass.classificationname = :country and parent.geographyname = :parent
                          and strpos(lower(place.geographyname), lower(:search)) > 0
                          and flag.allowaccess = 1
                          and place.effectivefromdate <= now() and place.effectivetodate > now()
                          and link.effectivefromdate <= now() and link.effectivetodate > now()
                          and place.enterpriseid = :enterprise and link.enterpriseid = :enterprise
                          and placeclass.enterpriseid = :enterprise
                        order by place.geographyname
                        """, String.class)
                .setParameter("town", GeographyClassifications.Town.toString())
                .setParameter("country", GeographyClassifications.Country.toString())
                .setParameter("parent", parentName)
                .setParameter("search", search)
                .setParameter("enterprise", system.getEnterpriseID().getId())
                .setMaxResults(maxResults)
                .getResultList();
    }
}
