/*
 * Runs on each response before its body is read. When the entity's Content-Encoding lists gzip,
 * the entity is replaced by a wrapper that decompresses while the body is being read. Answers
 * without an entity or without that header are left alone.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;

/**
 * Unpacks answers sent with "Content-Encoding: gzip" (asked for by RequestHeaderInterceptor), so
 * the body the parsers read is the plain JSON text. Other answers pass unchanged.
 */
public class ResponseHeaderInterceptor implements HttpResponseInterceptor {

	@Override
	public void process(HttpResponse response, HttpContext context) {
		final HttpEntity entity = response.getEntity();
		if (entity == null) {
			return;
		}
		Header encoding = entity.getContentEncoding();
		if (encoding == null) {
			return;
		}
		// A Content-Encoding header may list several elements. The first gzip match replaces the
		// entity and stops the loop.
		for (HeaderElement element : encoding.getElements()) {
			if (element.getName().equalsIgnoreCase("gzip")) {
				response.setEntity(new HttpEntityWrapper(entity) {
					@Override
					public InputStream getContent() throws IOException {
						// Each call wraps the raw stream anew, so nothing is decompressed until
						// the caller reads.
						return new GZIPInputStream(wrappedEntity.getContent());
					}

					@Override
					public long getContentLength() {
						// The unpacked length is not known in advance.
						return -1;
					}
				});
				return;
			}
		}
	}
}
