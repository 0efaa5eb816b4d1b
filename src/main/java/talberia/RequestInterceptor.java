package talberia;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

// Asks the server for a gzip-encoded reply; ResponseInterceptor unpacks it.
class RequestInterceptor implements HttpRequestInterceptor {

	public void process(HttpRequest request, HttpContext context) {
		if (!request.containsHeader("Accept-Encoding")) {
			request.addHeader("Accept-Encoding", "gzip");
		}
	}
}
