/*
 * Maps JSONObjects onto bean instances by reflection. Each public getter name, minus its "get"
 * prefix, is used as the JSON key, and the matching setter is called with that value. toList
 * applies the same mapping to every element of a JSONArray.
 */
package com.talvitia.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
    public static  <T> T toObject(Class<T> clazz, JSONObject jsonObj){
    	T  obj = null;
    	
    	try{
        	obj = clazz.newInstance();
			
			Method[] methods = clazz.getMethods();
			for(int i=0; i<methods.length; i++){
				if (methods[i].getName().startsWith("get"))	{
					String key = methods[i].getName().substring(3);
					
					if (jsonObj.has(key)){
						Class<?> returnType = methods[i].getReturnType();
						// The setter must take exactly the getter's return type. Keys are
						// case-sensitive, so getName reads "Name", not "name".
						Method m = clazz.getMethod("set" + key, returnType);
							if(double.class == returnType){
								m.invoke(obj, jsonObj.getDouble(key));
							}else if (int.class == returnType){
								m.invoke(obj, jsonObj.getInt(key));
							}else if (boolean.class == returnType){
								m.invoke(obj, jsonObj.getBoolean(key));
							}else if (long.class == returnType){
								m.invoke(obj, jsonObj.getLong(key));
							}else
								m.invoke(obj, jsonObj.get(key));
					}
				}
			}
    	}catch(Exception e){
    		// Any exception stops population. The partly filled object is returned, or null if
    		// instantiation failed.
    		e.printStackTrace();
    	}
		
		return obj;
    }

    public static  <T> List<T> toList( Class<T> clazz, JSONArray jsonArr){
    	List<T> list = new ArrayList<T>();
    	
		try{
			for(int i=0; i<jsonArr.length(); i++){
	    		JSONObject jsonObj = jsonArr.getJSONObject(i);
	    		T obj = toObject(clazz,jsonObj);
				list.add(obj);
	    	}
		}catch(Exception e){
			e.printStackTrace();
		}
    	
		return list;
    }


}
