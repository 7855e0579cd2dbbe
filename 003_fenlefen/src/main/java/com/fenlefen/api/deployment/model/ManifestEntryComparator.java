package com.fenlefen.api.deployment.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders manifest keys as Manifest-Version, then the default properties, then the read-only ones,
 * each in list order, then all other keys alphabetically. A null key compares equal to anything.
 */
public class ManifestEntryComparator implements Comparator<String> {

	List<String> entryOrder = new ArrayList<String>();
	
	public ManifestEntryComparator(){
		
		entryOrder.add("Manifest-Version");
		entryOrder.addAll(DeploymentBundle.getDefaultProperties());
		entryOrder.addAll(DeploymentBundle.getReadOnlyProperties());
		
	}
	
	@Override
	public int compare(String s1, String s2) {
		
		if(s1 == null || s2 == null){
			
			return 0;
			
		}
		
		boolean c1 = entryOrder.contains(s1);
		boolean c2 = entryOrder.contains(s2);

		if(c1 && c2){

			if(entryOrder.indexOf(s1) == entryOrder.indexOf(s2)){

				return 0;

			}else{

				if(entryOrder.indexOf(s1) < entryOrder.indexOf(s2)){

					return -1;
					
				}else{

					return 1;
				
				}

			}

		// 1st entry found on ordered list, so it is less than s2
		}else if(c1){
			
			return -1;
			
		// 2nd entry found on ordered list, so it is less than s1
		}else if(c2){
			
			return 1;
			
		// Both entries unknown, defer to ordinary string comparison
		}else{
			
			return s1.compareTo(s2);
			
		}
		
	}

}
