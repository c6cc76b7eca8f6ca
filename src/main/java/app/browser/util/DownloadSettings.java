/*
 * Holds one download entry's settings, the row that the database layer stores and reads back, with
 * up to nine tag slots kept as separate fields. The tag setters turn empty strings into null, so
 * null is the only marker of a free slot. addTag fills the first free slot, removeTag clears
 * matching slots, and compactTags slides later tags down over gaps. toString flattens all fields
 * except note into a semicolon-separated key=value record.
 */
package app.browser.util;

import java.io.Serializable;

public class DownloadSettings implements Serializable {
	private String cacheFolder;
	private int cacheSize;
	private long id;
	private long lastTimestamp;
	private int linkDepth;
	private int lockFlag;
	private String note;
	private int status;
	private String tag1;
	private String tag2;
	private String tag3;
	private String tag4;
	private String tag5;

	private String tag6;

	private String tag7;
	private String tag8;

	private String tag9;
	private String title;

	private String url;

	private int userAgent;

	/**
	 * Goes through the setters so that empty tag strings become null, then compacts, so tags read
	 * from storage with gaps end up packed from tag1.
	 */
	public DownloadSettings(long id, String title, String url, int linkDepth, String cacheFolder, int cacheSize,
			long lastTimestamp, int status, String tag1, String tag2, String tag3, String tag4, String tag5,
			String tag6, String tag7, String tag8, String tag9, int userAgent, int lockFlag) {
		setId(id);
		setTitle(title);
		setUrl(url);
		setLinkDepth(linkDepth);
		setCacheFolder(cacheFolder);
		setCacheSize(cacheSize);
		setLastTimestamp(lastTimestamp);
		setStatus(status);
		setTag1(tag1);
		setTag2(tag2);
		setTag3(tag3);
		setTag4(tag4);
		setTag5(tag5);
		setTag6(tag6);
		setTag7(tag7);
		setTag8(tag8);
		setTag9(tag9);
		setUserAgent(userAgent);
		setLockFlag(lockFlag);
		compactTags();
	}

	/**
	 * Assigns fields directly and leaves all tags and note null, so an entry built this way starts
	 * with no tags.
	 */
	public DownloadSettings(long id, String title, String url, int linkDepth, String cacheFolder, int cacheSize,
			long lastTimestamp, int status, int userAgent, int lockFlag) {

		this.id = id;
		this.title = title;
		this.url = url;
		this.linkDepth = linkDepth;
		this.cacheFolder = cacheFolder;
		this.cacheSize = cacheSize;
		this.lastTimestamp = lastTimestamp;
		this.status = status;
		this.userAgent = userAgent;
		this.lockFlag = lockFlag;

	}

	/**
	 * Null and any non-empty string pass through unchanged; only "" maps to null.
	 */
	private String emptyToNull(String value) {
		if (("").equals(value))
			return null;
		return value;
	}

	// replace = and ; so the value can be embedded in toString() records.
	private String escape(String value) {
		// replaceAll takes a regex, but = and ; are not special in one, so each is replaced
		// literally: a=b;c becomes a[e]b[m]c. A null value would throw, so toString checks for
		// null before calling this.
		return value.replaceAll("=", "[e]").replaceAll(";", "[m]");
	}

	public void setCacheFolder(String cacheFolder) {
		this.cacheFolder = cacheFolder;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	public void setLinkDepth(int linkDepth) {
		this.linkDepth = linkDepth;
	}

	public void setLockFlag(int lockFlag) {
		this.lockFlag = lockFlag;
	}

	/**
	 * note is set only through this setter and does not appear in the toString output.
	 */
	public void setNote(String note) {
		this.note = note;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Fills the lowest empty slot. If all nine slots hold tags, the call does nothing. There is no
	 * duplicate check, so adding a tag that is already present stores it twice.
	 */
	public void addTag(String tag) {
		if (getTag1() == null) {
			setTag1(tag);
		} else if (getTag2() == null) {
			setTag2(tag);
		} else if (getTag3() == null) {
			setTag3(tag);
		} else if (getTag4() == null) {
			setTag4(tag);
		} else if (getTag5() == null) {
			setTag5(tag);
		} else if (getTag6() == null) {
			setTag6(tag);
		} else if (getTag7() == null) {
			setTag7(tag);
		} else if (getTag8() == null) {
			setTag8(tag);
		} else if (getTag9() == null) {
			setTag9(tag);
		}
	}

	public void setTag1(String tag1) {
		this.tag1 = emptyToNull(tag1);
	}

	public void setTag2(String tag2) {
		this.tag2 = emptyToNull(tag2);
	}

	public void setTag3(String tag3) {
		this.tag3 = emptyToNull(tag3);
	}

	public void setTag4(String tag4) {
		this.tag4 = emptyToNull(tag4);
	}

	public void setTag5(String tag5) {
		this.tag5 = emptyToNull(tag5);
	}

	public void setTag6(String tag6) {
		this.tag6 = emptyToNull(tag6);
	}

	public void setTag7(String tag7) {
		this.tag7 = emptyToNull(tag7);
	}

	public void setTag8(String tag8) {
		this.tag8 = emptyToNull(tag8);
	}

	public void setTag9(String tag9) {
		this.tag9 = emptyToNull(tag9);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUserAgent(int userAgent) {
		this.userAgent = userAgent;
	}

	public void clearTags() {
		setTag1(null);

		setTag2(null);
		setTag3(null);
		setTag4(null);
		setTag5(null);
		setTag6(null);
		setTag7(null);
		setTag8(null);
		setTag9(null);
	}

	/**
	 * tagName must not be null, because equals is called on it. Every slot holding the name is
	 * cleared, not just the first, and the resulting gaps stay until compactTags is called.
	 */
	public void removeTag(String tagName) {
		if (tagName.equals(getTag1())) {
			setTag1(null);
		}
		if (tagName.equals(getTag2())) {
			setTag2(null);

		}
		if (tagName.equals(getTag3())) {
			setTag3(null);

		}
		if (tagName.equals(getTag4())) {
			setTag4(null);

		}
		if (tagName.equals(getTag5())) {
			setTag5(null);

		}
		if (tagName.equals(getTag6())) {
			setTag6(null);

		}
		if (tagName.equals(getTag7())) {
			setTag7(null);

		}
		if (tagName.equals(getTag8())) {
			setTag8(null);

		}
		if (tagName.equals(getTag9())) {
			setTag9(null);
		}

	}

	/**
	 * Makes one forward pass. Each step moves a tag into the empty slot just before it, and
	 * because the moved tag leaves its old slot empty, the next step can pull the following tag
	 * in. For example, [a, null, c, d] becomes [a, c, d, null].
	 */
	public void compactTags() {
		if (getTag1() == null && getTag2() != null) {
			setTag1(getTag2());
			setTag2(null);
		}
		if (getTag2() == null && getTag3() != null) {
			setTag2(getTag3());
			setTag3(null);
		}
		if (getTag3() == null && getTag4() != null) {
			setTag3(getTag4());
			setTag4(null);
		}
		if (getTag4() == null && getTag5() != null) {
			setTag4(getTag5());
			setTag5(null);
		}
		if (getTag5() == null && getTag6() != null) {
			setTag5(getTag6());
			setTag6(null);
		}
		if (getTag6() == null && getTag7() != null) {
			setTag6(getTag7());
			setTag7(null);
		}
		if (getTag7() == null && getTag8() != null) {
			setTag7(getTag8());
			setTag8(null);
		}
		if (getTag8() == null && getTag9() != null) {
			setTag8(getTag9());
			setTag9(null);
		}
	}

	public String getCacheFolder() {
		return cacheFolder;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public int getLinkDepth() {
		return linkDepth;
	}

	public int getLockFlag() {
		return lockFlag;
	}

	public String getNote() {
		return note;
	}

	public long getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public String getTag1() {
		return tag1;
	}

	public String getTag2() {
		return tag2;
	}

	public String getTag3() {
		return tag3;
	}

	public String getTag4() {
		return tag4;
	}

	public String getTag5() {
		return tag5;
	}

	public String getTag6() {
		return tag6;
	}

	public String getTag7() {
		return tag7;
	}

	public String getTag8() {
		return tag8;
	}

	@Override
	public String toString() {
		// Nulls are written as empty values and every string goes through escape, so = and ;
		// appear only as separators. For example, id 3 with title x=y starts rowId=3;title=x[e]y.
		String str = "rowId=" + id;
		str += ";title=" + (title != null ? escape(title) : "");
		str += ";url=" + (url != null ? escape(url) : "");
		str += ";linkDepth=" + linkDepth;
		str += ";cacheFolder=" + (cacheFolder != null ? escape(cacheFolder) : "");
		str += ";cacheSize=" + cacheSize;
		str += ";lasttimestamp=" + lastTimestamp;
		str += ";status=" + status;
		str += ";tag1=" + (tag1 != null ? escape(tag1) : "");
		str += ";tag2=" + (tag2 != null ? escape(tag2) : "");
		str += ";tag3=" + (tag3 != null ? escape(tag3) : "");
		str += ";tag4=" + (tag4 != null ? escape(tag4) : "");
		str += ";tag5=" + (tag5 != null ? escape(tag5) : "");
		str += ";tag6=" + (tag6 != null ? escape(tag6) : "");
		str += ";tag7=" + (tag7 != null ? escape(tag7) : "");
		str += ";tag8=" + (tag8 != null ? escape(tag8) : "");
		str += ";tag9=" + (tag9 != null ? escape(tag9) : "");
		str += ";useragent=" + userAgent;
		str += ";lockflg=" + lockFlag;

		return str;
	}

	public String getTag9() {
		return tag9;
	}

	public String getAllTags() {
		// Joins the set slots in slot order, each followed by a space. The result therefore ends
		// with a space and is empty when no tag is set; tags a and b give "a b ".
		String result = "";
		if (getTag1() != null) {
			result += getTag1() + " ";
		}
		if (getTag2() != null) {
			result += getTag2() + " ";
		}
		if (getTag3() != null) {
			result += getTag3() + " ";
		}
		if (getTag4() != null) {
			result += getTag4() + " ";
		}
		if (getTag5() != null) {
			result += getTag5() + " ";
		}
		if (getTag6() != null) {
			result += getTag6() + " ";
		}
		if (getTag7() != null) {
			result += getTag7() + " ";
		}
		if (getTag8() != null) {
			result += getTag8() + " ";
		}
		if (getTag9() != null) {
			result += getTag9() + " ";
		}
		return result;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public int getUserAgent() {
		return userAgent;
	}

	public boolean hasTag(String tagName) {
		// A null name returns false before any equals call. Otherwise the result is true if any of
		// the nine slots equals the name.
		if (tagName == null) {
			return false;
		}
		if (tagName.equals(getTag1())) {
			return true;
		}
		if (tagName.equals(getTag2())) {
			return true;
		}
		if (tagName.equals(getTag3())) {
			return true;
		}
		if (tagName.equals(getTag4())) {
			return true;
		}
		if (tagName.equals(getTag5())) {
			return true;
		}
		if (tagName.equals(getTag6())) {
			return true;
		}
		if (tagName.equals(getTag7())) {
			return true;
		}
		if (tagName.equals(getTag8())) {
			return true;
		}
		if (tagName.equals(getTag9())) {
			return true;
		}
		return false;
	}

}
