/*
 * Wraps an HTTP entity so its body is read through gzip decompression, and reports a length of -1
 * (unknown) because the decompressed size differs from the wrapped entity's length.
 */
package talberia;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class GzipEntity extends HttpEntityWrapper {
    public GzipEntity(final HttpEntity entity) {
        super(entity);
    }
    
    @Override
    public InputStream getContent() throws IOException {
        return new GZIPInputStream(wrappedEntity.getContent());
    }
    @Override
    public long getContentLength() {
        return -1;
    }
}
