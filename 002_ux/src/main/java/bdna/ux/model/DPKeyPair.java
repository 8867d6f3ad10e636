/*
 * Holds one indexed key record with a time stamp and two key strings; DPKeyProvider reads these
 * records from JSON and orders them by Idx.
 */
package bdna.ux.model;

import com.belravan.nbi.util.Cryptography;

/// <summary>
/// Key pair and corresponding index.
/// </summary>
public class DPKeyPair implements Comparable<DPKeyPair>
{
    public int Idx;
    public String TimeStamp;
    public String PublicKey;
    public String PrivateKey;
    public String PublicOKey;
    public String PrivateOKey;

    public int getIdx() {
        return Idx;
    }

    public void setIdx(int Idx) {
        this.Idx = Idx;
    }

    public String getTimeStamp() {
        return TimeStamp;
    }

    public void setTimeStamp(String TimeStamp) {
        this.TimeStamp = TimeStamp;
    }

    public String getPublicKey() {
        return PublicKey;
    }

    public void setPublicKey(String PublicKey) {
        this.PublicKey = PublicKey;
    }

    public String getPrivateKey() {
        return PrivateKey;
    }

    public void setPrivateKey(String PrivateKey) {
        this.PrivateKey = PrivateKey;
    }

    /**
     * Computed on each call from PublicKey through Cryptography.safeDecode rather than returned
     * from PublicOKey; getPrivateOKey does the same with PrivateKey.
     */
    public String getPublicOKey() {
        return Cryptography.safeDecode(PublicKey);
    }

    public void setPublicOKey(String PublicOKey) {
        this.PublicOKey = PublicOKey;
    }

    public String getPrivateOKey() {
        return Cryptography.safeDecode(PrivateKey);
    }

    public void setPrivateOKey(String PrivateOKey) {
        this.PrivateOKey = PrivateOKey;
    }

	@Override
	public int compareTo(DPKeyPair o) {
		// Sorting by this puts the smallest Idx first; for example, Idx 3 against 5 gives -2.
		// DPKeyProvider relies on that order to treat the last key as the default.
		return Idx-o.getIdx();
		
	}
}
