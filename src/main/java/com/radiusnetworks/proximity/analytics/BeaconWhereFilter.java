/*
 * Turns a beacon's or a beacon region's three identifiers into greenDAO where-conditions on the
 * beacon session table, for a caller to pass to a query. Each factory adds one condition per
 * identifier, in UUID, major, minor order, so a filter always holds exactly three conditions. A
 * missing identifier becomes an IS NULL test rather than being skipped, so a region with no minor
 * matches only sessions stored with a null minor, not every minor.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.analytics.gen.BeaconSessionDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;

class BeaconWhereFilter {
    /**
     * Built once by a factory and returned as-is by getConditions, so changes a caller makes to
     * the returned list change this filter.
     */
    private final List<WhereCondition> conditions;

    private BeaconWhereFilter() {
        conditions = new ArrayList<WhereCondition>();
    }

    private BeaconWhereFilter (List<WhereCondition> conditions) {
        this.conditions = conditions;
    }

    static BeaconWhereFilter forBeacon(ProximityKitBeacon beacon) {
        List<WhereCondition> conditions = new ArrayList<WhereCondition>();

        // The UUID is compared in its string form, which is how BeaconSession stores it; major and
        // minor are compared as ints.
        if (beacon.getId1() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconUUID.isNull());
        } else {
            conditions.add(BeaconSessionDao.Properties.BeaconUUID.eq(beacon.getId1().toString()));
        }
        if (beacon.getId2() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconMajor.isNull());
        } else {
            conditions.add(BeaconSessionDao.Properties.BeaconMajor.eq(beacon.getId2().toInt()));
        }
        if (beacon.getId3() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconMinor.isNull());
        } else {
            conditions.add(BeaconSessionDao.Properties.BeaconMinor.eq(beacon.getId3().toInt()));
        }

        return new BeaconWhereFilter(conditions);
    }

    /**
     * Uses the same mapping as forBeacon; e.g. a region with a UUID, major 5 and no minor yields
     * UUID equals that string, BEACON_MAJOR = 5, BEACON_MINOR IS NULL.
     */
    static BeaconWhereFilter forRegion(ProximityKitBeaconRegion region) {
        List<WhereCondition> conditions = new ArrayList<WhereCondition>();

        if (region.getId1() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconUUID.isNull());
        } else {
            conditions.add(BeaconSessionDao.Properties.BeaconUUID.eq(region.getId1().toString()));
        }
        if (region.getId2() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconMajor.isNull());
        } else {
            conditions.add(BeaconSessionDao.Properties.BeaconMajor.eq(region.getId2().toInt()));
        }
        if (region.getId3() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconMinor.isNull());
        } else {
            conditions.add(BeaconSessionDao.Properties.BeaconMinor.eq(region.getId3().toInt()));
        }

        return new BeaconWhereFilter(conditions);
    }

    List<WhereCondition> getConditions() {
        return conditions;
    }
}
