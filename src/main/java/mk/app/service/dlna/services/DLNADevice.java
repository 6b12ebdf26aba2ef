/*
 * Holds a UPnP device description template, its ContentDirectory and ConnectionManager service
 * XML, and cached connection-manager responses. The descriptive setters ignore null and empty
 * input, so a field keeps its earlier value and stays null until first set. getDeviceXML patches
 * the stored template by swapping fixed placeholder elements for the values that were set. The
 * service-XML setters ignore only null, while the connection-response setters store whatever they
 * get, null included.
 */
package mk.app.service.dlna.services;

/**
 * Encapsulate a UPnP device information.
 *
 */
public class DLNADevice {

	/**
	 * Start as empty strings, so these getters never return null.
	 */
	private String  mDeviceXML               =  "";
	private String  mContentDirectoryXML     =  "";
	private String  mConnectionManagerXML    =  "";

	/**
	 * Null means not set; getDeviceXML then leaves the matching placeholder in the XML.
	 */
	private String  mUniqueDeviceName        = null;
	private String  mSerialNumber            = null;
	private String  mModelURL                = null;
	private String  mModelNumber             = null;
	private String  mModelName               = null;
	private String  mModelDescription        = null;
	private String  mManufacturerURL         = null;
	private String  mManufacturer            = null;
	private String  mFriendlyName            = null;
	private String  mDeviceType              = null;

	/**
	 * Stored verbatim with no null or empty check, so setting null clears them.
	 */
	private String  mGetCurrentConnectionIds = null;
	private String  mGetCurrentConnectionInfo= null;
	private String  mGetProtocolInfo         = null;
	private String  mGetSearchCapabilities   = null;
	private String  mGetSortCapabilities     = null;

	/**
	 * Rejects null and "", so a later call with "" keeps the name already set.
	 */
	public void setUniqueDeviceName(String name){
		if(name != null && !name.equals("")){
			mUniqueDeviceName = name;
		}
	}

	public String getUniqueDeviceName(){
		return mUniqueDeviceName;
	}

	public void setSerialNumber(String number){
		if(number != null && !number.equals("")){
			mSerialNumber = number;
		}
	}

	public void setModelURL(String url){
		if(url != null && !url.equals("")){
			mModelURL = url;
		}
	}

	public void setModelNumber(String number){
		if(number != null && !number.equals("")){
			mModelNumber = number;
		}
	}

	public void setModelName(String name){
		if(name != null && !name.equals("")){
			mModelName = name;
		}
	}

	public void setModelDescription(String value){
		if(value != null && !value.equals("")){
			mModelDescription = value;
		}
	}

	public void setManufacturerURL(String url){
		if(url != null && !url.equals("")){
			mManufacturerURL = url;
		}
	}

	public void setManufacturer(String name){
		if(name != null && !name.equals("")){
			mManufacturer = name;
		}
	}

	public void setFriendlyName(String name){
		if(name != null && !name.equals("")){
			mFriendlyName = name;
		}
	}

	public void setDeviceType(String value){
		if(value != null && !value.equals("")){
			mDeviceType = value;
		}
	}

	public void setDeviceXML(String xml){
		if(xml != null){
			mDeviceXML = xml;
		}
	}

	/**
	 * Each replace matches only the exact placeholder text, so a template that differs leaves that
	 * field unchanged. The friendly name passes through DLNAResource.escape; the other values are
	 * inserted raw.
	 */
	public String getDeviceXML(){
		String xml = mDeviceXML;
		if(mUniqueDeviceName!=null){
			// The stored name replaces the whole placeholder text, including its uuid: prefix.
			xml = xml.replace("<UDN>uuid:0000000000</UDN>", "<UDN>"+mUniqueDeviceName+"</UDN>");
		}
		if(mSerialNumber!=null){
			xml = xml.replace("<serialNumber>000000</serialNumber>",
					"<serialNumber>"+mSerialNumber+"</serialNumber>");
		}
		if(mFriendlyName!=null){
			xml = xml.replace("<friendlyName>[WiFi Media Share]</friendlyName>",
					"<friendlyName>"+DLNAResource.escape(mFriendlyName)+"</friendlyName>");
		}
		if(mModelNumber!=null){
			xml = xml.replace("<modelNumber>000</modelNumber>",
					"<modelNumber>"+mModelNumber+"</modelNumber>");
		}
		if(mModelName!=null){
			xml = xml.replace("<modelName>UPnP Media Server</modelName>",
					"<modelName>"+mModelName+"</modelName>");
		}
		if(mModelDescription!=null){
			xml = xml.replace("<modelDescription>UPnP Media Server Device for Android</modelDescription>", 
					"<modelDescription>"+mModelDescription+"</modelDescription>");
		}

		if(mDeviceType!=null){
			// Only the type name is substituted; for example "MediaRenderer" yields
			// urn:schemas-upnp-org:device:MediaRenderer:1.
			xml = xml.replace("<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>",
					"<deviceType>urn:schemas-upnp-org:device:"+ mDeviceType + ":1</deviceType>");
		}
		return xml;
	}
	
	/**
	 * Ignores null, so the previous XML, or the initial empty string, is kept.
	 */
	public void setContentDirectoryXML(String xml){
		if(xml != null){
			mContentDirectoryXML = xml;
		}
	}
	
	public String getContentDirectoryXML(){
		return mContentDirectoryXML;
	}
	
	public void setConnectionManagerXML(String xml){
		if(xml != null){
			mConnectionManagerXML = xml;
		}
	}
	
	public String getConnectionManagerXML(){
		return mConnectionManagerXML;
	}

	public void setCurrentConnectionIds(String xml){
		mGetCurrentConnectionIds = xml;
	}

	public String getCurrentConnectionIds(){
		return mGetCurrentConnectionIds;
	}

	public void setCurrentConnectionInfo(String xml){
		mGetCurrentConnectionInfo = xml;
	}

	public String getCurrentConnectionInfo(){
		return mGetCurrentConnectionInfo;
	}

	public void setProtocolInfo(String xml){
		mGetProtocolInfo = xml;
	}

	public String getProtocolInfo(){
		return mGetProtocolInfo;
	}

	public void setSearchCapabilities(String xml){
		mGetSearchCapabilities = xml;
	}

	public String getSearchCapabilities(){
		return mGetSearchCapabilities;
	}

	public void setSortCapabilities(String xml){
		mGetSortCapabilities = xml;
	}

	public String getSortCapabilities(){
		return mGetSortCapabilities;
	}
}
