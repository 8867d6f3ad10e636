/*
 * Holds one indexed key pair with a timestamp, as deserialized from kp.json by DPKeyProvider. The
 * key strings are stored encoded, and the getPublicOKey and getPrivateOKey accessors pass them
 * through Cryptography.safeDecode before the RSA routines use them. Ordering by Idx lets the
 * provider sort pairs in ascending order.
 */
package com.belravan.nbi.model;

import com.belravan.nbi.util.Cryptography;

public class DPKeyPair implements Comparable<DPKeyPair> {
	public int Idx;
	public String TimeStamp;
	public String PublicKey;
	public String PrivateKey;
	public String PublicOKey;
	public String PrivateOKey;

	public int getIdx() {
		return Idx;
	}

	public void setIdx(int _idx) {
		Idx = _idx;
	}

	public String getTimeStamp() {
		return TimeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.TimeStamp = timeStamp;
	}

	public String getPublicKey() {
		return PublicKey;
	}
	public void setPublicKey(String publicKey) {
		PublicKey = publicKey;
	}
	public String getPrivateKey() {
		return PrivateKey;
	}
	public void setPrivateKey(String privateKey) {
		PrivateKey = privateKey;
	}

	/**
	 * Reads PublicKey rather than the PublicOKey field, and decodes it again on every call.
	 */
	public String getPublicOKey() {
		return Cryptography.safeDecode(PublicKey);
	}
	public void setPublicOKey(String publicKey) {
		PublicOKey = publicKey;
	}
	
	public String getPrivateOKey() {
		return Cryptography.safeDecode(PrivateKey);
	}
	public void setPrivateOKey(String privateKey) {
		PrivateOKey = privateKey;
	}
	
	@Override
	public int compareTo(DPKeyPair o) {
		return Idx - o.getIdx();
	}
}
