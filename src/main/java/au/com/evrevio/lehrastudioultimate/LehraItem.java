/*
 * Pairs a name with an enabled flag for taal and raag entries.
 */
package au.com.evrevio.lehrastudioultimate;

public class LehraItem {
	public LehraItem(String name,boolean enabled){
		Name=name;
		Enabled=enabled;
	}
	public String Name;
	public boolean Enabled;

}
