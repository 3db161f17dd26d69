package cde.com.chess4ever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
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
	public void aListComesBackAsAnArrayARefusalAsAnEmptyOneAndAFailureThrows() throws Exception {
		JSONArray deschideri = Host.post("demo", "app/java_get_deschideri_repertoire.php");
		assertEquals("Italian Game", deschideri.getJSONObject(0).getString("NumeDeschidere"));
		assertEquals("black", deschideri.getJSONObject(1).getString("Culoare"));
		// a wrong password is an empty list; a page the server does not have (no JSON at all) and a server
		// that is down throw, for the screens' tasks to take as their error
		assertEquals(0, Host.post("wrong", "app/java_get_deschideri_repertoire.php").length());
		assertThrows(JSONException.class, () -> Host.post("demo", "app/java_no_such_page.php"));
		Host.offline();
		try {
			assertThrows(IOException.class, () -> Host.post("demo", "app/java_get_deschideri_repertoire.php"));
		} finally {
			Host.server();
		}
	}
}
