/*
 * An abstract base for map-backed records that adds typed readers able to take the loose value
 * types left by JSON parsing, plus JSON round-tripping through JsonUtil. fromJson and fromRecord
 * replace the whole column map and return this, cast to whatever type the caller expects.
 */
package com.velnorel.tubaobao.model.workteam;

import com.google.gson.reflect.TypeToken;
import com.velnorel.tubaobao.utils.JsonUtil;

import java.util.Date;
import java.util.Map;

public abstract class BaseRecord  extends Record{

    /**
     * Get attribute of int type.
     */
    public Integer getAsInt(String key) {
        // A Double 3.9 becomes 3 and a string "3.7" parses to 3.7 and truncates to 3; a Long or
        // any other type yields null, and a non-numeric string throws NumberFormatException.
        Object v = get(key);
    	if(v == null) {
    		return null;
    	}
    	else if(v instanceof Double){
            return (int) (double) (Double) v;
        }
    	else if(v instanceof String){
            return (int) (double) Double.valueOf((String) v);
        }
    	else if(v instanceof Integer){
    		return (Integer) v;
    	}else{
            return null;
        }
    }
    /**
     * Get attribute of date type.
     */
    public Date getAsDate(String key) {
        Object v = get(key);
    	if(v == null) {
    		return null;
    	}
    	else if(v instanceof Date){
    		return (Date) v;
    	} else if(v instanceof String){
            // String values are read as epoch milliseconds, so "1000" is one second past the
            // epoch; a non-numeric string throws NumberFormatException.
            return new Date(Long.valueOf((String) v));
        }else{
            return null;
        }
    }
    
    public String asJson(){
        return JsonUtil.toJson(this);
    }

    @SuppressWarnings("unchecked")
    public <T> T fromJson(String  json){
        Map<String, Object> columns = JsonUtil.parseJson(json, new TypeToken<Map<String, Object>>(){});

        setColumns(columns);

        // The cast is unchecked, so assigning the result to an unrelated type fails at the call
        // site with ClassCastException.
        return (T) this;
    }
    
    @SuppressWarnings("unchecked")
    public <T> T fromRecord(Record record) {
    	setColumns(record.getColumns());
    	return (T) this;
    }
}
