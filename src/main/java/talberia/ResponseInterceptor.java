/*
 * Swaps a response's entity only when it declares a gzip Content-Encoding; responses without an
 * entity or an encoding header pass through untouched.
 */
package talberia;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

// Wraps a gzip-encoded reply in GzipEntity, so readers get the plain content.
class ResponseInterceptor implements HttpResponseInterceptor {

	public void process(HttpResponse response, HttpContext context) {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return;
		}

		Header encoding = entity.getContentEncoding();
		if (encoding == null) {
			return;
		}

		// A header may list several codings; any element named gzip in any case, such as "GZIP",
		// wraps the entity once and returns.
		for (HeaderElement element : encoding.getElements()) {
			if (element.getName().equalsIgnoreCase("gzip")) {
				response.setEntity(new GzipEntity(entity));
				return;
			}
		}
	}
}
