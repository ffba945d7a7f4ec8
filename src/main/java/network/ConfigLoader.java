/*
 * Fetches a JSON config over HTTP and turns its "data" array into AppItem objects. fetchConfig
 * builds the URL, queues a GET through Volley and, on a response, saves the raw JSON under a key
 * chosen by the second flag and stores two links in Utils. It then parses the items and passes
 * them to the context as a LoadCallback. The second flag travels unchanged to onLoaded, so the
 * receiver can tell the splash load from the exit load.
 */
package network;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import model.AppItem;
import codec.StringCodec;
import util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigLoader {

	/**
	 * Reassigned from the context just before each callback, so it holds no state between calls.
	 */
	LoadCallback listener;

	public ArrayList<AppItem> parseApps(JSONArray array) {
		ArrayList<AppItem> apps = new ArrayList<>();
		try {
			// Items keep the array's order: two objects produce a list of two AppItems.
			for (int i = 0; i < array.length(); i++) {
				AppItem app = new AppItem();
				app.setName(array.getJSONObject(i).getString("application_name"));
				app.setAppLink(array.getJSONObject(i).getString("application_link"));
				app.setIconLink(array.getJSONObject(i).getString("icon_link"));
				apps.add(app);
			}
			return apps;
		} catch (Exception e) {
			// If any element lacks one of the three keys, the whole list is dropped rather than
			// returned in part.
			return null;
		}
	}

	// The context must implement LoadCallback; it receives null on any failure.
	public void fetchConfig(final Context context, String type, final boolean second) {
		try {
			// A new request queue is created on every call.
			RequestQueue queue = Volley.newRequestQueue(context);
			// The URL is the decoded prefix, then type, then the decoded suffix.
			String url = StringCodec.decode(Utils.urlPrefix) + type + StringCodec.decode(Utils.urlSuffix);
			JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url,
					new JSONObject(),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								Log.e("reponse v splash", response.toString());
								if (response != null) {
									if (second) {
										// The raw response is saved before any key is read, so it
										// is stored even if the parsing below fails.
										Utils.saveString(context, "exit_json", response.toString());
									} else {
										Utils.saveString(context, "splash_json", response.toString());
									}
									// A missing key throws a JSONException, which the catch below
									// turns into a null callback.
									Utils.privacyLink = response.getString("privacy_link");
									Utils.acLink = response.getString("ac_link");
									// If "data" is missing or is not an array, the exception also
									// ends in the catch below.
									JSONArray array = response.
											getJSONArray("data");
									if (array != null) {
										listener = (LoadCallback) context;
										listener.onLoaded
												(parseApps(array), second);
									}
								} else {
									listener = (LoadCallback) context;
									listener.onLoaded(null, second);
								}
							} catch (Exception e) {
								e.printStackTrace();
								listener = (LoadCallback) context;
								listener.onLoaded(null, second);
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Called for network and HTTP failures.
					Log.e("Error", "Error: " + error.getMessage());
					listener = (LoadCallback) context;
					listener.onLoaded(null, second);
				}
			});
			queue.add(jsonObjReq);
		} catch (Exception e) {
			// Failures while building the URL or request report null right away, before
			// fetchConfig returns.
			e.printStackTrace();
			listener = (LoadCallback) context;
			listener.onLoaded(null, second);
		}
	}

	public interface LoadCallback {
		void onLoaded(ArrayList<AppItem> apps, boolean second);
	}
}
