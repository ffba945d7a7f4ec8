/*
 * A single test of ConfigLoader.parseApps: it turns a JSON array of objects into AppItems, one per
 * object, taking the name from application_name, the link from application_link and the icon from
 * icon_link.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import model.AppItem;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {

	@Test
	public void parseAppsReadsEachItemAndRefusesAMissingKey() throws Exception {
		// org.json's lenient parser accepts the unquoted keys and single-quoted strings.
		ArrayList<AppItem> apps = new ConfigLoader().parseApps(new JSONArray(
				"[{application_name:'Rain',application_link:'market://details?id=rain',icon_link:'rain.png'}]"));
		assertEquals(1, apps.size());
		assertEquals("Rain", apps.get(0).getName());
		assertEquals("market://details?id=rain", apps.get(0).getAppLink());
		assertEquals("rain.png", apps.get(0).getIconLink());

		// A missing application_link makes the whole result null, not just a shorter list.
		assertNull(new ConfigLoader().parseApps(new JSONArray(
				"[{application_name:'Rain',icon_link:'rain.png'}]")));
	}
}
