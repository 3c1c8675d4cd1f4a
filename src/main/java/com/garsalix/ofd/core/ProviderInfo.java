/*
 * Holds the four provider strings that Jna.getProviderInfo decodes from the native provider query.
 */
package com.garsalix.ofd.core;

public class ProviderInfo {
	/**
	 * The fields are null until their setters are called; Jna fills all four.
	 */
	private String name;				//产品名称
	private String company;				//生产商
	private String version;				//版本号	
	private String extend;				//扩展信息
	
	    public void setName(String strName)
	    {
	    	name = strName;
	    }
	    
	    public String getName()
	    {
	    	return this.name;
	    }
	    
	    public void setCompany(String strCompany)
	    {
	    	company = strCompany;
	    }
	    
	    public String getCompany()
	    {
	    	return this.company;
	    }
	    
	    public void setVersion(String strVersion)
	    {
	    	version = strVersion;
	    }
	    
	    public String getVersion()
	    {
	    	return this.version;
	    }
	    
	    public void setExtend(String strExtend)
	    {
	    	extend = strExtend;
	    }
	    
	    public String getExtend()
	    {
	    	return this.extend;
	    }
}
