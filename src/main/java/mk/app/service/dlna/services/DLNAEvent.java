package mk.app.service.dlna.services;

public class DLNAEvent {

	/*
	 * subscribe id
	 */
	public String sid;
	/*
	 * notify URL
	 */
	public String callback;
	/*
	 * time out
	 */
	public int timeout;

	public String key;
	public int seq;
	/*
	 * event time
	 */
	public long time;
	
	
}
