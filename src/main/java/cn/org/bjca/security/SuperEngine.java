/*
 * Shared constants and lifecycle methods for engines; listApp holds one engine per application
 * name, filled by SecurityEngineDeal.getInstance, which prints version during configuration
 * startup.
 */
package cn.org.bjca.security;

import cn.org.bjca.exception.InitException;

import java.util.Hashtable;

public interface SuperEngine 
{
	static final String defalutAppV3="SecXV3Default";
	static final String defalutAppV2="BJCASecXV2Default";
	static final Hashtable listApp = new Hashtable();
	static final Hashtable listCrl = new Hashtable();
	static final String version = "Secx Version:2.5.10 build201006121342";
	
	public abstract void initAppValue();

	public abstract void initP7Cert();

	public abstract void verifyCRL();

	public abstract String getApplicationName();

	public abstract void setDebug(boolean bDebug) throws InitException;
}
