/*
 * Holds one page record: a link plus a JSONObject of details. toJson writes only the details,
 * under the key info, so the link never appears in the output.
 */
package vn.com.ralmelin.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class FanpageInfo {

	private String linkFanpages;

	private JSONObject info;

	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("info", info);
		return json.toString();
	}

	public String getLinkFanpages() {
		return linkFanpages;
	}

	public void setLinkFanpages(String linkFanpages) {
		this.linkFanpages = linkFanpages;
	}

	public JSONObject getInfo() {
		return info;
	}

	public void setInfo(JSONObject info) {
		this.info = info;
	}

}
