/*
 * A sharing-history record whose accessors read and write fixed string keys in the inherited
 * column map. Plain string fields are cast directly, so a non-string value stored under such a key
 * throws ClassCastException on read. sharingType and sharedOn go through the BaseRecord converters
 * instead, so numbers or numeric strings still come back as Integer and Date.
 */
package com.velnorel.tubaobao.model.workteam;

import java.util.Date;

public class SharingHistory  extends BaseRecord {

    public String getHistoryId() {
        return (String) get("historyId");
    }

    public void setHistoryId(String historyId) {
        set("historyId", historyId);
    }
    
    public String getObjectId(){
    	return (String) get("objectId");
    }
    
    public void setObjectId(String objectId){
    	set("objectId",objectId);
    }
    
    public String getPostId(){
    	return (String) get("postId");
    }
    
    public void setPostId(String postId){
    	set("postId",postId);
    }

    /**
     * For example, a stored 2.0 is returned as 2.
     */
    public Integer getSharingType() {
        return getAsInt("sharingType");
    }

    public void setSharingType(Integer sharingType) {
        set("sharingType", sharingType);
    }

    public String getSharingTo() {
        return (String) get("sharingTo");
    }

    public void setSharingTo(String sharingTo) {
        set("sharingTo", sharingTo);
    }

    public String getSharedBy() {
        return (String) get("sharedBy");
    }

    public void setSharedBy(String sharedBy) {
        set("sharedBy", sharedBy);
    }

    /**
     * A stored string "1000" comes back as a Date one second past the epoch.
     */
    public Date getSharedOn() {
        return getAsDate("sharedOn");
    }

    public void setSharedOn(Date sharedOn) {
        set("sharedOn", sharedOn);
    }
    
    /**
     * The key is sharedBy_label, with an underscore, unlike the camel-case keys above.
     */
    public String getSharedByLabel(){
    	return (String) get("sharedBy_label");
    }
    
    public void setSharedByLabel(String sharedBy_label){
    	set("sharedBy_label",sharedBy_label);
    }
    
    public String getMyAvatar(){
    	return (String) get("myAvatar");
    }
    
    public void setMyAvatar(String myAvatar){
    	set("myAvatar",myAvatar);
    }
}
