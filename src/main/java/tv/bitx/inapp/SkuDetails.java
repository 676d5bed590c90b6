/*
 * One product listing JSON string is parsed once, at construction, into read-only fields, and the
 * raw text is kept for toString.
 */
package tv.bitx.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
	private String sku;
	private String type;
	private String price;
	private String title;
	private String description;
	private String json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this("inapp", jsonSkuDetails);
	}

	public SkuDetails(String itemType, String jsonSkuDetails)
			throws JSONException {
		this.json = jsonSkuDetails;
		// Malformed JSON throws JSONException. Missing keys become empty strings because optString
		// is used.
		JSONObject o = new JSONObject(this.json);
        sku = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	public String getSku() {
		return sku;
	}

	public String getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		// Shows the raw JSON, not the parsed fields.
		return "SkuDetails:" + json;
	}
}
