/*
 * Migrates old configuration into the new XML configuration: conversion sets the config path and
 * calls conversionFile only when ConversionUtil.isConversion() returns true.
 */
package com.fenvavia.security.Util;

import org.jdom.JDOMException;

import cn.org.bjca.exception.InitException;
import cn.org.bjca.framework.Log;
import cn.org.bjca.utils.GetPathUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

public class XmlConversion extends Log {

	public XmlConversion(String appName) {
		super(appName);
	}
	
	public void conversion() throws FileNotFoundException, JDOMException, IOException, InitException {

		GetPathUtil.setConfigPath();
		
		if (ConversionUtil.isConversion()) {
			conversionFile();
		}
	}
	

	/**
	 * Two existence checks pick one of four routes. Whenever the old XML file is absent, the
	 * properties route is taken. Each route merges into the new XML file if it exists and creates
	 * it otherwise.
	 */
	public void conversionFile() throws FileNotFoundException, JDOMException, IOException {
		
		boolean oldXmlExists = ConversionUtil.checkIsOldXmlExists();
		
		boolean newXmlExists = ConversionUtil.checkIsNewXmlExists();
		
		if(oldXmlExists) {
			//如果老配置文件是xml
			ConversionOldXml converOldXml = new ConversionOldXml();
			if(newXmlExists) {
				//新配置文件已存在
				converOldXml.addNewXmlFromXml();
			} else {
				//没有新文件
				converOldXml.convOldXml_noNew();
			}
		} else {
			//如果老配置文件是pro
			ConversionOldPro converOldPro = new ConversionOldPro();
			if(newXmlExists) {
				//新配置文件已存在
				converOldPro.addNewXmlFromPro();
			} else {
				//没有新文件
				converOldPro.convOldPro_noNew();
			}
		}
	}

}
