package com.fenvavia.security.valuebean;

/**
 * TrustObject.java 
 * <p>本类保存的是所返回的可信CA根证书信息</p>
 */
public class TrustObject {
	private String id;
	private String name;
	private String uniqIdOid;

	/**
	 * 构建器一
	 * @param id 证书id
	 * @param name 证书名称
	 * @param uniqIdOid UniqId Oid的值
	 */
	public TrustObject(String id, String name, String uniqIdOid) {
		this.id = id;
		this.name = name;
		this.uniqIdOid = uniqIdOid;
	}

	/**
	 * 构建器二
	 * @param id 证书id
	 * @param name 证书名称
	 */
	public TrustObject(String id, String name) {
		this.id = id;
		this.name = name;
		// An empty string here, not null, so callers can call string methods on getUniqIdOid
		// without a null check.
		this.uniqIdOid = "";
	}

	/**
	 * getter方法
	 * @return 证书id
	 */
	public String getId() {
		return id;
	}
 
	/**
	 * getter方法
	 * @return 证书名称
	 */
	public String getName() {
		return name;
	} 

	/**
	 * getter方法
	 * @return UniqId Oid的值
	 */
	public String getUniqIdOid() {
		return uniqIdOid;
	}
  
	/**
	 * setter方法 
	 * @param value id
	 */
	public void setId(String value) {
		this.id = value;
	}
 
	/**
	 * setter方法 
	 * @param value name
	 */
	public void setName(String value) {
		this.name = value;
	} 

	/**
	 * setter方法 
	 * @param value 证书UniqId Oid的值
	 */
	public void setUniqIdOid(String value) {
		this.uniqIdOid = value;
	} 
}
