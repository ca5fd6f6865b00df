/*
 * Builds greenDAO where-conditions on the geofence session table, either none or a match on a
 * geofence region's latitude, longitude and radius. Separate accessors return one-condition lists
 * that select entered, exited or still-open sessions, for callers to combine with the region
 * conditions.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSessionDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class GeoRegionWhereFilter {
    private final List<WhereCondition> conditions;

    private GeoRegionWhereFilter() {
        conditions = new ArrayList<WhereCondition>();
    }

    private GeoRegionWhereFilter(List<WhereCondition> conditions) {
        this.conditions = conditions;
    }

    static GeoRegionWhereFilter empty() {
        return new GeoRegionWhereFilter();
    }

    /**
     * Values are matched by exact equality with what is stored, so a radius that differs by any
     * amount matches nothing; a null coordinate or radius becomes an IS NULL test.
     */
    static GeoRegionWhereFilter forRegion(ProximityKitGeofenceRegion region) {
        List<WhereCondition> conditions = new ArrayList<WhereCondition>();
        if (region.getLatitude() == null) {
            conditions.add(GeoRegionSessionDao.Properties.Latitude.isNull());
        } else {
            conditions.add(GeoRegionSessionDao.Properties.Latitude.eq(region.getLatitude()));
        }
        if (region.getLongitude() == null) {
            conditions.add(GeoRegionSessionDao.Properties.Longitude.isNull());
        } else {
            conditions.add(GeoRegionSessionDao.Properties.Longitude.eq(region.getLongitude()));
        }
        if (region.getRadius() == null) {
            conditions.add(GeoRegionSessionDao.Properties.Radius.isNull());
        } else {
            conditions.add(GeoRegionSessionDao.Properties.Radius.eq(region.getRadius()));
        }
        return new GeoRegionWhereFilter(conditions);
    }

    /**
     * These lists do not depend on this filter's region conditions, and Arrays.asList makes them
     * fixed-size, so adding to them throws.
     */
    List<WhereCondition> enteredConditions() {
        return Arrays.asList(GeoRegionSessionDao.Properties.EnteredAt.isNotNull());
    }

    List<WhereCondition> exitedConditions() {
        return Arrays.asList(GeoRegionSessionDao.Properties.ExitedAt.isNotNull());
    }

    /**
     * A session counts as open while it has no exit time, so openConditions and exitedConditions
     * never select the same row.
     */
    List<WhereCondition> openConditions() {
        return Arrays.asList(GeoRegionSessionDao.Properties.ExitedAt.isNull());
    }

    List<WhereCondition> getConditions() {
        return conditions;
    }
}
