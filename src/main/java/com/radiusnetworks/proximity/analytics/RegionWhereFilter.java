/*
 * Builds greenDAO where-conditions on the region session table from a beacon or a beacon region,
 * using only the UUID and major identifiers. A missing identifier becomes an IS NULL test rather
 * than being skipped. The entered, exited and open accessors return one-condition lists for
 * session state, independent of the stored identifier conditions, for callers to append to them.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.analytics.gen.RegionSessionDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class RegionWhereFilter {
    private final List<WhereCondition> conditions;

    private RegionWhereFilter() {
        conditions = new ArrayList<WhereCondition>();
    }

    private RegionWhereFilter(List<WhereCondition> conditions) {
        this.conditions = conditions;
    }

    static RegionWhereFilter empty() {
        return new RegionWhereFilter();
    }

    /**
     * The beacon's minor is not used, so a beacon with UUID U, major 5 and minor 9 matches every
     * region session with UUID U and major 5.
     */
    static RegionWhereFilter forBeacon(ProximityKitBeacon beacon) {
        List<WhereCondition> conditions = new ArrayList<WhereCondition>();

        if (beacon.getId1() == null) {
            conditions.add(RegionSessionDao.Properties.RegionUUID.isNull());
        } else {
            conditions.add(RegionSessionDao.Properties.RegionUUID.eq(beacon.getId1().toString()));
        }
        if (beacon.getId2() == null) {
            conditions.add(RegionSessionDao.Properties.RegionMajor.isNull());
        } else {
            conditions.add(RegionSessionDao.Properties.RegionMajor.eq(beacon.getId2().toInt()));
        }

        return new RegionWhereFilter(conditions);
    }

    /**
     * The region's third identifier is ignored here too, so regions that differ only in it select
     * the same rows.
     */
    static RegionWhereFilter forRegion(ProximityKitBeaconRegion region) {
        List<WhereCondition> conditions = new ArrayList<WhereCondition>();

        if (region.getId1() == null) {
            conditions.add(RegionSessionDao.Properties.RegionUUID.isNull());
        } else {
            conditions.add(RegionSessionDao.Properties.RegionUUID.eq(region.getId1().toString()));
        }
        if (region.getId2() == null) {
            conditions.add(RegionSessionDao.Properties.RegionMajor.isNull());
        } else {
            conditions.add(RegionSessionDao.Properties.RegionMajor.eq(region.getId2().toInt()));
        }

        return new RegionWhereFilter(conditions);
    }

    /**
     * Arrays.asList makes these lists fixed-size; entered and exited test for a set timestamp,
     * while open tests for a missing exit time.
     */
    List<WhereCondition> enteredConditions() {
        return Arrays.asList(RegionSessionDao.Properties.EnteredAt.isNotNull());
    }

    List<WhereCondition> exitedConditions() {
        return Arrays.asList(RegionSessionDao.Properties.ExitedAt.isNotNull());
    }

    List<WhereCondition> openConditions() {
        return Arrays.asList(RegionSessionDao.Properties.ExitedAt.isNull());
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes affect this filter.
     */
    List<WhereCondition> getConditions() {
        return conditions;
    }
}
