package cde.com.chess4ever;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

	@Before
	public void setUp() throws Exception {
		Host.server();
	}

	@Test
	public void aListComesBackAsAnArrayAndARefusalAsAnEmptyOne() throws Exception {
		JSONArray deschideri = Host.post("demo", "app/java_get_deschideri_repertoire.php");
		assertEquals("Italian Game", deschideri.getJSONObject(0).getString("NumeDeschidere"));
		assertEquals("black", deschideri.getJSONObject(1).getString("Culoare"));
		// a wrong password, and a page the server does not have (no JSON at all)
		assertEquals(0, Host.post("wrong", "app/java_get_deschideri_repertoire.php").length());
		assertEquals(0, Host.post("demo", "app/java_no_such_page.php").length());
	}
}
