package info.cyralin.deimos.repository;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Implementation of the Repository Interface.
 *
 * @see Repository
 * @see AbstractRepository
 */
public class FSRepositoryImpl extends AbstractRepository {

    private static final int READ_BUFFER_SIZE = 4096;

    private final File repositoryDir;

    /**
     * Repository Constructor to set the repository directory.
     * Creates the repository directory if it not exists!
     *
     * @param repositoryDir directory of the repository
     */
    public FSRepositoryImpl(File repositoryDir) {
        this.repositoryDir = repositoryDir;
        if (!repositoryDir.exists()) {
            repositoryDir.mkdirs();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType() {
        return Repository.Type.FILESYSTEM;
    }

    /**
     * Returns false without writing when the target file already exists, so an existing entry is
     * never overwritten.
     */
    private boolean store(final byte[] bytes, final String relativeFilePath, final String digest) {
        String targetDirectoryPath = createTargetDirectoryPath(digest);
        File targetFile = this.createTargetFilePath(targetDirectoryPath, relativeFilePath);
        File targetDir = targetFile.getParentFile();
        if (targetFile.exists()) {
            return false;
        }
        // the file's directory (the digest directory, or a folder of the relative path inside it) may
        // already exist when another file with the same content was stored
        if (targetDir.isDirectory() || targetDir.mkdirs()) {
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(targetFile);
                fileOutputStream.write(bytes);
            } catch (Exception e) {
                // Write failures are rethrown unchecked; the finally block still closes the
                // stream.
                throw new RuntimeException(e);
            } finally {
                this.close(fileOutputStream);
            }
        } else {
            throw new RuntimeException("Could not create directory! [" + targetDir + "]");
        }
        return true;
    }

    /**
     * Reads the given InputStream into a byte Array ans stores it in the repository (identified by
     * the given digest)
     *
     * @param inputStream      containing data to be stored
     * @param relativeFilePath path (with filename) for the stored file
     * @param digest           from the given bytes[]
     * @return true if the inputstream was stored, else false
     */
    @Override
    public boolean store(final InputStream inputStream, final String relativeFilePath, final String digest) {
        if (!this.checkDigestFormat(digest)) {
            throw new IllegalArgumentException("Bad format for digest! [" + digest + "]");
        }

        // Digest is validated before the stream is read, so a bad digest leaves the stream
        // unconsumed and open.
        return this.store(this.getBytes(inputStream), relativeFilePath, digest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String store(final InputStream inputStream, final String relativeFilePath) {
        try {
            final byte[] bytes = this.getBytes(inputStream);
            // The digest is computed from the buffered bytes because the stream cannot be read
            // twice.
            final String digest = DigestUtils.sha256Hex(bytes);
            // Null means an entry with this digest and path already existed.
            return this.store(bytes, relativeFilePath, digest) ? digest : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the whole stream into memory, so file size is bounded by heap. Always closes the
     * caller's stream, even on failure.
     */
    private byte[] getBytes(final InputStream inputStream) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            this.close(inputStream);
        }
    }

    /**
     * Checks if the given path with the given digest exists in the repository.
     *
     * @param relativeFilePath path to be checked
     * @param digest           to be used
     * @return true if the path exists in the repository, else false
     */
    @Override
    public boolean fileExists(String relativeFilePath, String digest) {
        if (!this.checkDigestFormat(digest)) {
            throw new IllegalArgumentException("Bad format for digest!");
        }
        return this.createTargetFilePath(createTargetDirectoryPath(digest), relativeFilePath).exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean store(File file, String digest) {
        if (!this.checkDigestFormat(digest)) {
            throw new IllegalArgumentException("Bad format for digest!");
        }
        // Only the file name is kept; the file's own directory is not part of the stored path.
        String relativeFilePath = file.getName();
        try {
            return this.store(new FileInputStream(file), relativeFilePath, digest);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String store(File file) {
        String relativeFilePath = file.getName();
        try {
            // The digest is derived from content, so identical content stored under the same name
            // yields null on the second call.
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
        try {
            File targetFile = this.createTargetFilePath(this.createTargetDirectoryPath(digest), relativeFilePath);
            // A missing entry surfaces as a RuntimeException wrapping FileNotFoundException; the
            // caller must close the returned stream.
            return new FileInputStream(targetFile);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Close failures are ignored so they cannot hide the result or an earlier exception.
     */
    private void close(final Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                // NOP
            }
        }
    }

    private File createTargetFilePath(String targetDirectoryPath, String relativeFilePath) {
        File targetDir = new File(this.repositoryDir, targetDirectoryPath);
        File targetFile = new File(targetDir, relativeFilePath);
        try {
            // Appending the separator keeps a sibling directory sharing the same prefix from
            // passing the prefix check.
            String targetDirPath = targetDir.getCanonicalPath() + File.separator;
            // Rejects relative paths that escape the digest directory, e.g. via "..".
            if (!targetFile.getCanonicalPath().startsWith(targetDirPath)) {
                throw new IllegalArgumentException("File path outside of repository! [" + relativeFilePath + "]");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return targetFile;
    }
}
