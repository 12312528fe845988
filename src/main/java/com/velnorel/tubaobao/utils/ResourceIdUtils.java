package com.velnorel.tubaobao.utils;

import com.velnorel.tubaobao.R;

public class ResourceIdUtils {
	// looks up the R.id field with the given name, -1 if it cannot be read
	public static int getIdByName( String idName) {  
        try {  
            return Integer.valueOf(R.id.class.getField(idName).get(null).toString());  
  
        } catch (SecurityException e) {  
  
        } catch (NoSuchFieldException e) {  
  
        } catch (NumberFormatException e) {  
  
        } catch (IllegalArgumentException e) {  
  
        } catch (IllegalAccessException e) {  
  
        }  
  
        return -1;  
  
    }
}
