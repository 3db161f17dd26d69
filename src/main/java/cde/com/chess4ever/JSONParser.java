package cde.com.chess4ever;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * Sends the params to a server page and reads its JSON reply.
 */
public class JSONParser {

	/**
	 * "POST" sends the params as a form, "GET" in the query. The reply is a JSON array; a network error, or a
	 * reply that is not one, throws, and the caller's task takes it as its error.
	 */
	public JSONArray makeHttpRequest(String url, String method, List<NameValuePair> params) throws Exception {
		HttpUriRequest request;
		if (method.equals("GET")) {
			request = new HttpGet(url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "utf-8"));
		} else {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			request = httpPost;
		}
		HttpResponse httpResponse = new DefaultHttpClient().execute(request);
		String json = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
		return new JSONArray(json);
	}
}
