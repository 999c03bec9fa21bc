/*
 * Copies the inherited cache's keys into a String array, in enumeration order, sized by the
 * cache's current entry count.
 */
package sylalin.core;

import java.util.Enumeration;

public class CacheKeyList extends ObjectCache
{
	public String[] listKeys()
	{
		Enumeration keys = cache.keys();
		String[] keyList = new String[cache.size()];
		
		int index=0;
		
		while (keys.hasMoreElements())
			keyList[index++] = (String) keys.nextElement();
		
		return keyList;
	}
}
