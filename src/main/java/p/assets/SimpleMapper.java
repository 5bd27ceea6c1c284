/*
 * Loads a key=value file into a concurrent map at construction and answers lookups from that map.
 * A null or missing file leaves the map empty.
 */
package p.assets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleMapper {
	
	protected ConcurrentHashMap<String,String> cd;
	
	public SimpleMapper(File f){
		cd = new ConcurrentHashMap<String,String>();
		
		if(f==null){
			return;
		}
		if(!f.exists()){
			System.out.println("DserverAPI MapFile : " + f.getAbsolutePath()  +" is not exist. Skipping it.");
			return;
		}
		try (BufferedReader bfr = new BufferedReader(new FileReader(f))) {
			String str_line;
			while ((str_line = bfr.readLine()) != null) {
				if (str_line.startsWith("#")) {
					continue;
				}
				// Splits at the first '=', so any later '=' stays in the value. Both sides are
				// trimmed, and a repeated key keeps its last value.
				int pos=str_line.indexOf("=");
				if(pos ==-1){
					continue;
				}
				
				String key = str_line.substring(0, pos);
				String val = str_line.substring(pos+1);
				
				cd.put(key.trim(), val.trim());
			}
		} catch (Exception e) {
			System.out.println("Exception while reading config: "
							+ f.getAbsolutePath()
							+ " = " + e);
		}
	}
	
	public String getMapping(String key) {
		return cd.get(key);
	}

	
}
