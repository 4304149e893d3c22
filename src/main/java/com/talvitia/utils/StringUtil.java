/*
 * Small string helpers: null-or-empty checks, mobile-number and email pattern checks, joining a
 * collection with a separator, and truncating with an ellipsis.
 */
package com.talvitia.utils;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	public static boolean isEmptyOrNull(String value)
	{
		return value==null || "".equals(value);
	}

	
	public static boolean isMobileNO(String mobiles) { 
		String telRegex = "[1][35678]\\d{9}";// "[1]"代表第1位为数字1，"[35678]"代表第二位可以为3、5、6、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		if (isEmptyOrNull(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

	public static boolean isEmail(String email) {
		Pattern pattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
		Matcher mc = pattern.matcher(email);
		return mc.matches();
	}
	
	public static String join(final Collection <?> list , final String sep){
		if (list==null || list.size() == 0) {
   		 return "";
   	 }
   	 StringBuffer sb = new StringBuffer();   
   	 int n=0; 
   	 for (Object i : list) { 
   	   if (n>0) 
   		  sb.append(sep); 
   	   sb.append(i); 
   	   n++; 
   	 }  
   	 return sb.toString(); 
   }
	
	/**
	 * Strings longer than leftNum are cut to leftNum characters plus " ...", e.g. ("abcdef", 3)
	 * gives "abc ...", so the result can be longer than leftNum.
	 */
	public static String getLeftStr(String str, int leftNum){
		if(str.length()>leftNum){
			return str.substring(0, leftNum)+" ...";
		}else{
			return str;
		}
	}

}
