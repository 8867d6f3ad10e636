/*
 * Loads the list of DPKeyPair entries from kp.json under NORMALIZE_BI_HOME and serves them to
 * Cryptography. The singleton is built on the first getInstance call, and its constructor runs
 * init. init rereads the file only when the file's modification time is later than the last read,
 * and it replaces the shared _keys list. findKey picks a pair by index for decoding, while
 * getDefaultKey picks the highest index for encoding.
 */
package com.belravan.nbi.model;

import com.belravan.nbi.util.Cryptography;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;

public class DPKeyProvider {

	private static Logger logger = Logger.getLogger("UX");
	
	public static DPKeyProvider instance = null;

	private static class DPKeyProviderHolder {
		private static DPKeyProvider instance = new DPKeyProvider();
	}

	public static synchronized DPKeyProvider getInstance() {
		return DPKeyProviderHolder.instance;
	}
	
	private DPKeyProvider() {
		init();
	}

	/**
	 * Starting at the epoch makes the first check true once the file exists. A missing file also
	 * maps to the epoch, so it never counts as changed.
	 */
	private Date _latestReadTime = new Date(0);
	private List<DPKeyPair> _keys = new ArrayList<DPKeyPair>();

	public List<DPKeyPair> getKeys() {
		return _keys;
	}

	public void setKeys(List<DPKeyPair> keys) {
		_keys = keys;
	}

	private boolean isKeyChanged() {
		// If NORMALIZE_BI_HOME is unset, string concatenation makes the path start with "null",
		// the file is not found, and no keys load.
		String configFileName = System.getenv("NORMALIZE_BI_HOME")
				+ "\\Tools\\Tomcat\\webapps\\bdna\\WEB-INF\\conf\\kp.json";

		File kpFilePath = new File(configFileName);
		Date fileChangeTime = new Date(0);
		if (kpFilePath.exists()) {
			fileChangeTime = new Date(kpFilePath.lastModified());
		}
		
		int compareResult = fileChangeTime.compareTo(_latestReadTime);
		return compareResult > 0;
	}

	public String getKeyJsonPath(){
		String installPath = System.getenv("NORMALIZE_BI_HOME");
		return installPath + "\\Tools\\Tomcat\\webapps\\bdna\\WEB-INF\\conf\\kp.json";
	}
	
	private List<DPKeyPair> readKeys() throws IOException {
		
		String kpFilePath = getKeyJsonPath();
		
		List<DPKeyPair> keys = new ArrayList<DPKeyPair>();
		
		if(isKeyChanged()){
			String contextBody = Cryptography.tryReadFile(kpFilePath);
			if(contextBody!=null && contextBody.length()!=0){
				try {
					ObjectMapper om = new ObjectMapper();

					JavaType javaType = om.getTypeFactory().constructParametricType(ArrayList.class, DPKeyPair.class);
					// On a parse failure keys stays an empty list, yet the read time below is
					// still advanced, so the empty list replaces _keys until the file changes
					// again.
					keys = om.readValue(contextBody, javaType);

				} catch (Exception se) {
					logger.warn("An error occurred when deserialize json", se);
				}
				
				File fi = new File(kpFilePath);
				Date fileChangeTime = new Date(fi.lastModified());
				_latestReadTime = fileChangeTime;
				// Sorted ascending by Idx, so the last element is the highest-index pair returned
				// by getDefaultKey.
				Collections.sort(keys);
				return keys;
			}else{
				logger.debug("Context is empty when deserialize json");
				return _keys;
			}
		}else{
			return _keys;
		}
	}
	
	public void init(){
		if(isKeyChanged()){
			synchronized(_keys){
				try{
					_keys = readKeys();
				}catch(Exception e){
					e.printStackTrace();
					throw new RuntimeException("read kp.json failure");
				}
			}
		}
	}

	public DPKeyPair findKey(int idx){
		for(DPKeyPair dp:_keys){
			if(dp.getIdx()==idx) return dp;
		}
		return null;
	}
	
	public DPKeyPair defaultKey;
	public DPKeyPair getDefaultKey(){
		if(_keys!=null&&_keys.size()>0) return _keys.get(_keys.size()-1);
		return null;
	}
}
