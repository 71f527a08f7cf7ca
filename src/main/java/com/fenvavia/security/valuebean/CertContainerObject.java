/*
 * Holds the data of one certificate or certificate-area entry from a certificate container as a
 * plain mutable bean. It keeps identifiers, subject, department and issuer names, an availability
 * flag, several type strings, a password, a key type and two key serial numbers. Every setter
 * stores its argument unchanged with no checks, and every getter returns the stored value. Fields
 * left unset read back as null, or false for the flag.
 */
package com.fenvavia.security.valuebean;

/**
 * CertContainerObject.java
 * <p>本类的定义用于保存证书容器中的各个证书或证书区域内的各项数据</p>
 */
public class CertContainerObject {
	private String id;
	private String uniqId;
	private String uniqIdOid;
	private String subjectName;
	private String deptName;
	private String issueName;
	/**
	 * Defaults to false until setAvailable is called, because there is no constructor that sets
	 * it.
	 */
	private boolean available;

	private String tradeType;
 
	private String devType;
	private String caType;

	private String password;
	private String keyType;

	/**
	 * The signing key and the exchange key each keep their own serial number, and each is set and
	 * read through its own accessors.
	 */
	private String signKeySn;
	private String exchKeySn;

	public boolean isAvailable() {
		return available;
	}

	public String getDeptName() {
		return deptName;
	}
  
	public String getDevType() {
		return devType;
	} 

	public String getExchKeySn() {
		return exchKeySn;
	}

	public String getId() {
		return id;
	}
 
	public String getIssueName() {
		return issueName;
	}

	public String getKeyType() {
		return keyType;
	}
 
	public String getSignKeySn() {
		return signKeySn;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public String getTradeType() {
		return tradeType;
	}

	public String getUniqId() {
		return uniqId;
	}

	public String getUniqIdOid() {
		return uniqIdOid;
	}

	public void setAvailable(boolean value) {
		this.available = value;
	}

	public void setDeptName(String value) {
		this.deptName = value;
	} 

	public void setDevType(String value) {
		this.devType = value;
	} 

	public void setExchKeySn(String value) {
		this.exchKeySn = value;
	} 

	public void setId(String value) {
		this.id = value;
	}
 
	public void setIssueName(String value) {
		this.issueName = value;
	}
  
	public void setKeyType(String value) {
		this.keyType = value;
	} 

	public void setSignKeySn(String value) {
		this.signKeySn = value;
	} 

	public void setSubjectName(String value) {
		this.subjectName = value;
	} 

	public void setTradeType(String value) {
		this.tradeType = value;
	} 

	public void setUniqId(String value) {
		this.uniqId = value;
	} 

	public void setUniqIdOid(String value) {
		this.uniqIdOid = value;
	} 

	public String getCaType() {
		return caType;
	}

	public String getPassword() {
		return password;
	}

	public void setCaType(String value) {
		this.caType = value;
	}
 
	public void setPassword(String value) {
		this.password = value;
	} 
}
