package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The three argument forms of Utils.apiCommunication against the replacement server: one pair,
 * alternating pairs, and three keys then three values, empty keys left out.
 */
public class ApiCommunicationTest extends AppTestCase {

	@Test
	public void eachArgumentFormReachesTheServerAsItsCallersMeanIt() throws Exception {
		// (function, key, value), as company_detail and FragmentEula call it
		assertEquals("Beta Motors", new JSONObject(Utils.apiCommunication("company_detail", "id", "2")).getString("company_name"));
		assertTrue(Utils.apiCommunication("eula", "", "").startsWith("<h2>"));

		// (function, k1, v1, k2, v2), as LoginActivity signs in
		String login = Utils.apiCommunication("login", "name", "ann@example.com", "password", "annpass");
		assertTrue(login, new JSONObject(login).has("token"));

		// (function, k1, k2, k3, v1, v2, v3), as the drill-down lists filter: companies of category 30
		JSONArray companies = new JSONArray(Utils.apiCommunication("company_list", "country_code", "company_id", "category_id", "", "0", "30"));
		assertEquals(2, companies.length());
		assertEquals(1, companies.getJSONObject(0).getInt("company_id"));
		assertEquals(3, companies.getJSONObject(1).getInt("company_id"));
		// the search sends an empty third pair, which stays out of the request
		JSONObject found = new JSONObject(Utils.apiCommunication("search", "name", "country_code", "", "insp", "US", ""));
		assertEquals(200, found.getJSONArray("forms").getJSONObject(0).getInt("form_id"));
	}

	@Test
	public void aRefusedOrFailedCallGivesAnEmptyString() {
		assertEquals("", Utils.apiCommunication("no_such_function", "id", "1"));
		server.stop();
		assertEquals("", Utils.apiCommunication("company_detail", "id", "2"));
	}
}
