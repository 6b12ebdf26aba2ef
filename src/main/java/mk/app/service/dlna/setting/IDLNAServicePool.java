/*
 * Lazily creates one shared holder for an IDLNAService reference; set stores the reference, and
 * get returns the last one stored, or null before any set.
 */
package mk.app.service.dlna.setting;

import mk.app.service.dlna.services.IDLNAService;

public class IDLNAServicePool {
	
	private static IDLNAServicePool pool=null;
	private IDLNAService service =null;
	private IDLNAServicePool(){
		
	}
	
	public void set(IDLNAService iDLNAService)
	{
		service=iDLNAService;
	}
	
	public IDLNAService get()
	{
		return service;
	}
	
	public static IDLNAServicePool getInstance(){
		if(pool==null){
			pool=new IDLNAServicePool();
		}
		return pool;
	}

}
