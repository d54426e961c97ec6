/*
 * Keeps stored content as byte arrays in an in-heap TreeMap, keyed by the digest joined to the
 * relative path. Each store reads the whole stream into memory and closes it. The variants without
 * a digest compute the SHA-256 hex of the bytes and store under that. Lookups rebuild the same key
 * through createPath, so fileExists and getInputStream find an entry only with exactly the path
 * and digest strings used when storing.
 */
package info.cyralin.deimos.repository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

public class MemoryRepositoryImpl extends AbstractRepository {

    /**
     * Values are always the byte arrays put by store, which is what lets getInputStream cast them
     * back.
     */
    private Map<String, Object> repository = new TreeMap<String, Object>();

    @Override
    public Type getType() {
        return Type.MEMORY;
    }

    @Override
    public boolean fileExists(String relativeFilePath, String digest) {
        // The digest must be non-empty lowercase letters or digits, with a length that is a
        // multiple of 16.
        if (!this.checkDigestFormat(digest)) {
            throw new IllegalArgumentException("Bad format for digest!");
        }
        String key = this.createPath(relativeFilePath, digest);
        return this.repository.containsKey(key);
    }

    @Override
    public boolean store(final InputStream inputStream, final String relativeFilePath, final String digest) {
        if (!this.checkDigestFormat(digest)) {
            throw new IllegalArgumentException("Bad format for digest!");
        }
        try {
            byte[] bytes = this.getBytes(inputStream);
            String key = this.createPath(relativeFilePath, digest);
            // put replaces any entry already under this key, so storing again with the same path
            // and digest overwrites it and still returns true.
            this.repository.put(key, bytes);
            return true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean store(File file, String digest) {
        if (!this.checkDigestFormat(digest)) {
            throw new IllegalArgumentException("Bad format for digest!");
        }
        try {
            // The inner store either returns true or throws, so its result is not needed. A
            // missing file fails in FileInputStream and comes out wrapped in a RuntimeException.
            store(new FileInputStream(file), file.getName(), digest);
            return true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String store(File file) {
        String relativeFilePath = file.getName();
        try {
            return this.store(new FileInputStream(file), relativeFilePath);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public InputStream getInputStream(String relativeFilePath, String digest) {
        if (!this.checkDigestFormat(digest)) {
            throw new IllegalArgumentException("Bad format for digest!");
        }
        String key = this.createPath(relativeFilePath, digest);
        // An unknown key makes get return null, so callers should confirm with fileExists first.
        return new ByteArrayInputStream((byte[])this.repository.get(key));
    }

    @Override
    public String store(final InputStream inputStream, String relativeFilePath) {
        try {
            // the stream can only be read once, so keep its bytes for both digest and storage
            byte[] bytes = this.getBytes(inputStream);
            // The hex string is 64 lowercase characters, which is 4 × 16, so it passes
            // checkDigestFormat in the call below.
            String digest = DigestUtils.sha256Hex(bytes);
            // The bytes are wrapped in a new stream so they can reuse the validated three-argument
            // store. That call always returns true, so the digest is returned.
            return this.store(new ByteArrayInputStream(bytes), relativeFilePath, digest) ? digest : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] getBytes(final InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            // The caller's stream is closed even when a read fails, and it cannot be reused
            // afterwards.
            inputStream.close();
        }
        return outputStream.toByteArray();
    }

    private String createPath(String pathAndFileName, String digest) {
        // For example, digest d and path "docs/a.txt" become d, then the fixed marker, then
        // "docs/a.txt". Because the digest comes first, the TreeMap sorts entries with the same
        // content next to each other.
        return digest + "==CAFFEE_TO_CODE==" + pathAndFileName;
    }
}
