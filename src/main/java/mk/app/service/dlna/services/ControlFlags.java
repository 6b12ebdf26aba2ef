/*
 * Holds one content directory request's target object id, browse-or-search flag, start index and a
 * count. Only the count can change after construction.
 */
package mk.app.service.dlna.services;

public class ControlFlags {
	private String ObjectId = "0";
	private boolean BrowseFlag = true;
	private int Start = 0;
	private int ArgCount = 0;

	public ControlFlags() {
		this.ObjectId = "0";
		this.BrowseFlag = true;
		this.Start = 0;
		this.ArgCount = 0;
	}

	/**
	 * No argument is checked, so a null objId is kept as it is.
	 */
	public ControlFlags(String objId, boolean browseFlag, int startidx,
			int CntIndex) {
		this.ObjectId = objId;
		this.BrowseFlag = browseFlag;
		this.Start = startidx;
		this.ArgCount = CntIndex;
	}

	public String getObjectId() {
		return ObjectId;
	}

	public boolean isBrowse() {
		return BrowseFlag;
	}
	
	public int getStartIndex(){
		return Start;
	}
	
	public int getArgCount(){
		return ArgCount;
	}
	
	public void setArgCount(int Cnt ){
		this.ArgCount= Cnt;
	}

}
