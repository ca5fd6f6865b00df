package com.radiusnetworks.proximity.analytics.gen;

import android.util.Log;

import de.greenrobot.dao.DaoException;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table REGION_SESSION.
 */
@SuppressWarnings("rawtypes")
public class RegionSession {

    
	/**
	 * Null until inserted. The DAO fills it from the rowid, and the beacon-session query keys on
	 * it.
	 */
	@SuppressWarnings("unused")
	private Long id;
    private Date enteredAt;
    private Date exitedAt;
    private Date uploadedAt;
    private Integer regionMajor;
    private Integer regionMinor;
    private String regionUUID;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RegionSessionDao regionSessionDao;

    /**
     * Null means not loaded yet. getBeaconSessionList fills it on first access.
     */
    private List<BeaconSession> beaconSessionList;

    public RegionSession() {
    }

    public RegionSession(Long id) {
        this.id = id;
    }

    public RegionSession(Long id, Date enteredAt, Date exitedAt, Date uploadedAt, Integer regionMajor, Integer regionMinor, String regionUUID) {
        this.id = id;
        this.enteredAt = enteredAt;
        this.exitedAt = exitedAt;
        this.uploadedAt = uploadedAt;
        this.regionMajor = regionMajor;
        this.regionMinor = regionMinor;
        this.regionUUID = regionUUID;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Called by RegionSessionDao.attachEntity. Passing null detaches the entity, and then
        // delete, update, refresh and the lazy list all throw.
        regionSessionDao = daoSession != null ? daoSession.getRegionSessionDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getEnteredAt() {
        return enteredAt;
    }

    public void setEnteredAt(Date enteredAt) {
        this.enteredAt = enteredAt;
    }

    public Date getExitedAt() {
        return exitedAt;
    }

    public void setExitedAt(Date exitedAt) {
        this.exitedAt = exitedAt;
    }

    public Date getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(Date uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public Integer getRegionMajor() {
        return regionMajor;
    }

    public void setRegionMajor(Integer regionMajor) {
        this.regionMajor = regionMajor;
    }

    public Integer getRegionMinor() {
        return regionMinor;
    }

    public void setRegionMinor(Integer regionMinor) {
        this.regionMinor = regionMinor;
    }

    public String getRegionUUID() {
        return regionUUID;
    }

    public void setRegionUUID(String regionUUID) {
        this.regionUUID = regionUUID;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<BeaconSession> getBeaconSessionList() {
        // The query runs outside the lock, so two threads may both query. Only the first result is
        // kept, and every caller gets the same list.
        if (beaconSessionList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // This selects BeaconSessions whose foreign key equals this id. It must run after
            // insert, while id is set.
            List<BeaconSession> beaconSessionListNew = daoSession.getBeaconSessionDao()._queryRegionSession_BeaconSessionList(id);
            synchronized (this) {
                if(beaconSessionList == null) {
                    beaconSessionList = beaconSessionListNew;
                }
            }
        }
        return beaconSessionList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    synchronized public void resetBeaconSessionList() {
        // The next getBeaconSessionList call queries again. Earlier callers keep their old list.
        beaconSessionList = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (regionSessionDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        regionSessionDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (regionSessionDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        regionSessionDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (regionSessionDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        regionSessionDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    /*
     * Creates one RegionSession object
     */
    public RegionSession(Region region){
    	this.enteredAt = new Date();
    	this.exitedAt = null;
    	this.uploadedAt = null;
    	// A null identifier, as in a region that matches any major or minor, leaves the field
    	// null. The UUID is kept as text, and major and minor as ints.
    	this.regionUUID = region.getId1() == null ? null : region.getId1().toString();
    	this.regionMajor = region.getId2() == null ? null : region.getId2().toInt();
    	this.regionMinor = region.getId3() == null ? null : region.getId3().toInt();
    }
    
    /**
     * Building the beacon_sessions array triggers the lazy list, so a detached entity throws
     * DaoException here.
     */
    public JSONObject toJSON() throws JSONException{
    	JSONObject jsonObject = new JSONObject();
    	
    	// A null value removes the key instead of writing a JSON null.
    	jsonObject.put("region_uuid", this.getRegionUUID());
    	jsonObject.put("region_major", this.getRegionMajor());
    	jsonObject.put("region_minor", this.getRegionMinor());
    	jsonObject.put("entered_at", this.formatDate(this.getEnteredAt()));
    	// An open session has a null exitedAt, which formatDate turns into "".
    	jsonObject.put("exited_at", this.formatDate(this.getExitedAt()));
    	
    	JSONArray jsonArray = new JSONArray();
    	for(BeaconSession beaconSession : this.getBeaconSessionList()){
    		jsonArray.put(beaconSession.toJSON());
    	}
    	
    	jsonObject.put("beacon_sessions", jsonArray);
    	
    	return jsonObject;
    }
    
    /*
     * Two sessions represent same region session if their attibutes are same
     */
    @Override
    public boolean equals(Object obj){
    	if(!(obj instanceof RegionSession)){
    		return false;
    	}
    	RegionSession thatSession = (RegionSession) obj;
    	// Equality uses only UUID and major, with null matching null. Minor, id and times are
    	// ignored.
    	return ((thatSession.regionUUID == null ? this.regionUUID == null : thatSession.regionUUID.equals(this.regionUUID)) &&
    			(thatSession.regionMajor == null ? this.regionMajor == null : thatSession.regionMajor.equals(this.regionMajor)));
    }

    @Override
    public int hashCode() {
    	return Arrays.hashCode(new Object[]{regionUUID, regionMajor});
    }
    
    /*
     * Two regions represent same region if their attibutes are same
     */
    public boolean equals(Region obj){
    	// This overloads equals and is chosen only for a static Region argument. The instanceof
    	// test fails only for null. A null identifier matches only a null stored value.
    	if(!(obj instanceof Region)){
    		return false;
    	}
    	return ((obj.getId1() == null ? this.regionUUID == null : obj.getId1().toString().equals(this.regionUUID)) &&
    			(obj.getId2() == null ? this.regionMajor == null : Integer.valueOf(obj.getId2().toInt()).equals(this.regionMajor)));
    }
    
    @Override
    public String toString(){
    	StringBuilder theString = new StringBuilder();
    	theString.append("regionUUID");
        theString.append(": ");
        theString.append(regionUUID == null ? "null" : regionUUID.toString());
        theString.append(" ");
        theString.append("regionMajor");
        theString.append(": ");
        theString.append(regionMajor == null ? "null" : regionMajor.toString() );
        theString.append(" ");
        theString.append("regionMinor");
        theString.append(": ");
        theString.append(regionMinor == null ? "null" : regionMinor.toString());
        theString.append(" ");
		theString.append("enteredAt");
        theString.append(": ");
        theString.append(enteredAt == null ? "null" : enteredAt.toString());
        theString.append(" ");
		theString.append("exitedAt");
        theString.append(": ");
        theString.append(exitedAt == null ? "null" : exitedAt.toString() );
        
        return theString.toString();
    }
    
    public String formatDate(Date date) {
    	// A fresh formatter is used per call because SimpleDateFormat is not thread-safe. 'Z' is
    	// literal text, so the time is in UTC. A null date is logged and returns "".
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    	format.setTimeZone(TimeZone.getTimeZone("UTC"));
    	try {
    	    return format.format(date);
    	} catch (Exception e) {
    	    Log.e("AnalyticsGen", "Error occured while parsing Date to String", e);
    	    return "";
    	}
    }
    // KEEP METHODS END

}
