/*
 * Holds one detection session of a beacon as a greenDAO entity: detection and upload timestamps,
 * the beacon's UUID, major and minor, and the id of its region session. BeaconSessionDao maps it
 * to rows and calls __setDaoSession when it attaches the entity; only after that do the lazy
 * region-session lookup and the delete, update and refresh shortcuts work, and before it they
 * throw DaoException. Equality and hashing use only the three identifiers, so sessions of the same
 * beacon are equal whatever their ids and times. toJSON and toString render the identifiers and
 * detection times.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.util.Log;

import de.greenrobot.dao.DaoException;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconSession {

    private Long id;
    private Date firstDetectedAt;
    private Date lastDetectedAt;
    private Date uploadedAt;
    private Integer beaconMajor;
    private Integer beaconMinor;
    private String beaconUUID;
    /**
     * Foreign key to the owning region session; getBeaconSession loads through it.
     */
    private Long regionSessionId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient BeaconSessionDao beaconSessionDao;

    /**
     * Cached region session; loadedRegionSessionId records which key the cache belongs to, so
     * changing regionSessionId forces a reload on the next access.
     */
    private RegionSession beaconSession;
    private Long loadedRegionSessionId;

    public BeaconSession() {
    }

    public BeaconSession(Long id) {
        this.id = id;
    }

    public BeaconSession(Long id, Date firstDetectedAt, Date lastDetectedAt, Date uploadedAt, Integer beaconMajor, Integer beaconMinor, String beaconUUID, Long regionSessionId) {
        this.id = id;
        this.firstDetectedAt = firstDetectedAt;
        this.lastDetectedAt = lastDetectedAt;
        this.uploadedAt = uploadedAt;
        this.beaconMajor = beaconMajor;
        this.beaconMinor = beaconMinor;
        this.beaconUUID = beaconUUID;
        this.regionSessionId = regionSessionId;
    }

    /**
     * Stamps first detection with the current time and leaves last detection and upload null; a
     * missing region identifier is stored as null, the form the where filters and equals(Region)
     * test for.
     */
    public BeaconSession(Region region, Long regionSessionId) {
        this.firstDetectedAt = new Date();
        this.lastDetectedAt = null;
        this.uploadedAt = null;
        this.beaconUUID = region.getId1() == null ? null : region.getId1().toString();
        this.beaconMajor = region.getId2() == null ? null : region.getId2().toInt();
        this.beaconMinor = region.getId3() == null ? null : region.getId3().toInt();
        this.regionSessionId = regionSessionId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears the DAO, which detaches the entity again.
        beaconSessionDao = daoSession != null ? daoSession.getBeaconSessionDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getFirstDetectedAt() {
        return firstDetectedAt;
    }

    public void setFirstDetectedAt(Date firstDetectedAt) {
        this.firstDetectedAt = firstDetectedAt;
    }

    public Date getLastDetectedAt() {
        return lastDetectedAt;
    }

    public void setLastDetectedAt(Date lastDetectedAt) {
        this.lastDetectedAt = lastDetectedAt;
    }

    public Date getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(Date uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public Integer getBeaconMajor() {
        return beaconMajor;
    }

    public void setBeaconMajor(Integer beaconMajor) {
        this.beaconMajor = beaconMajor;
    }

    public Integer getBeaconMinor() {
        return beaconMinor;
    }

    public void setBeaconMinor(Integer beaconMinor) {
        this.beaconMinor = beaconMinor;
    }

    public String getBeaconUUID() {
        return beaconUUID;
    }

    public void setBeaconUUID(String beaconUUID) {
        this.beaconUUID = beaconUUID;
    }

    public Long getRegionSessionId() {
        return regionSessionId;
    }

    public void setRegionSessionId(Long regionSessionId) {
        this.regionSessionId = regionSessionId;
    }

    /** To-one relationship, resolved on first access. */
    public RegionSession getBeaconSession() {
        // Reloads only when the cached key differs from the current foreign key, e.g. after
        // setRegionSessionId(7) following a load for 3; otherwise the cached object comes back
        // without a query.
        Long __key = this.regionSessionId;
        if (loadedRegionSessionId == null || !loadedRegionSessionId.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RegionSession beaconSessionNew = daoSession.getRegionSessionDao().load(__key);
            // The object and its key are written under the same lock setBeaconSession uses, so the
            // two writers cannot interleave the cache and its key.
            synchronized (this) {
                beaconSession = beaconSessionNew;
            	loadedRegionSessionId = __key;
            }
        }
        return beaconSession;
    }

    public void setBeaconSession(RegionSession beaconSession) {
        synchronized (this) {
            this.beaconSession = beaconSession;
            // Setting the object also sets the foreign key and marks it loaded, so the next
            // getBeaconSession returns this object without a query; null clears both.
            regionSessionId = beaconSession == null ? null : beaconSession.getId();
            loadedRegionSessionId = regionSessionId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (beaconSessionDao == null) throw new DaoException("Entity is detached from DAO context");
        beaconSessionDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (beaconSessionDao == null) throw new DaoException("Entity is detached from DAO context");
        beaconSessionDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (beaconSessionDao == null) throw new DaoException("Entity is detached from DAO context");
        beaconSessionDao.refresh(this);
    }

    /**
     * org.json's put drops a key whose value is null, so a null identifier is left out; a null
     * detection time instead appears as the empty string that formatDate returns.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("beacon_uuid", this.getBeaconUUID());
        json.put("beacon_major", this.getBeaconMajor());
        json.put("beacon_minor", this.getBeaconMinor());
        json.put("first_detected_at", formatDate(this.getFirstDetectedAt()));
        json.put("last_detected_at", formatDate(this.getLastDetectedAt()));
        return json;
    }

    @Override
    public boolean equals(Object other) {
        // Ids and timestamps are not compared, so two sessions of one beacon at different times
        // are equal; hashCode hashes the same three fields to stay consistent.
        if(!(other instanceof BeaconSession)){
            return false;
        }

        Integer otherMajor = ((BeaconSession) other).beaconMajor;
        Integer otherMinor = ((BeaconSession) other).beaconMinor;
        String otherUUID = ((BeaconSession) other).beaconUUID;
        return (otherUUID == null ? this.beaconUUID == null : otherUUID.equals(this.beaconUUID))
                && (otherMajor == null ? this.beaconMajor == null : otherMajor.equals(this.beaconMajor))
                && (otherMinor == null ? this.beaconMinor == null : otherMinor.equals(this.beaconMinor));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{beaconUUID, beaconMajor, beaconMinor});
    }

    /**
     * This overload, not equals(Object), is chosen only where the argument's static type is
     * Region, and its instanceof test rejects only null. Identifiers are converted as the region
     * constructor stores them, e.g. a region major of 5 is compared as Integer 5.
     */
    public boolean equals(Region other) {
        if(!(other instanceof Region)){
            return false;
        }

        // A null identifier matches only a null stored value, as the region constructor stores it.
        return (other.getId1() == null ? this.beaconUUID == null : other.getId1().toString().equals(this.beaconUUID))
                && (other.getId2() == null ? this.beaconMajor == null : Integer.valueOf(other.getId2().toInt()).equals(this.beaconMajor))
                && (other.getId3() == null ? this.beaconMinor == null : Integer.valueOf(other.getId3().toInt()).equals(this.beaconMinor));
    }

    @Override
    public String toString() {
        // Only identifiers and detection times are shown; id, upload time and region session id
        // are left out.
        StringBuilder builder = new StringBuilder();
        builder.append("beaconUUID").append(": ").append(this.beaconUUID == null ? "null" : this.beaconUUID.toString()).append(" ");
        builder.append("beaconMajor").append(": ").append(this.beaconMajor == null ? "null" : this.beaconMajor.toString()).append(" ");
        builder.append("beaconMinor").append(": ").append(this.beaconMinor == null ? "null" : this.beaconMinor.toString()).append(" ");
        builder.append("firstDetectedAt").append(": ").append(this.firstDetectedAt == null ? "null" : this.firstDetectedAt.toString()).append(" ");
        builder.append("lastDetectedAt").append(": ").append(this.lastDetectedAt == null ? "null" : this.lastDetectedAt.toString());
        return builder.toString();
    }

    /**
     * A new formatter is made per call because SimpleDateFormat instances must not be shared
     * across threads. 'Z' is literal text, so the time is rendered in UTC.
     */
    public String formatDate(Date date) {
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Any exception, such as the one a null date raises here, is logged and becomes an
            // empty string instead of reaching toJSON.
            return simpleDateFormat.format(date);
        } catch (Exception e) {
            Log.e("AnalyticsGen", "Error occured while parsing Date to String", e);
        }
        return "";
    }
}
