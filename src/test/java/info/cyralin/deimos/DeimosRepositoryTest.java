/*
 * Tests DeimosRepository with JUnit 4. Most checks run against both a memory-backed instance and a
 * directory-backed one, so the two must behave alike. Fresh fixtures come from helpers:
 * repositories() builds the pair, hiFile() writes the bytes of "hi" into a new folder, and read()
 * drains a stream. The tests cover digests returned by each store overload, lookups by path and
 * digest, bytes read back, refused digests, closing of the caller's stream and the directory
 * layout.
 */
package info.cyralin.deimos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import info.cyralin.deimos.repository.Repository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeimosRepositoryTest {

    /** SHA-256 hex digest of the bytes of "hi". */
    private static final String HI_DIGEST = "8f434346648f6b96df89dda901c5176b10a6d83961dd3c1ac88b59b2dc327aa4";

    /**
     * Encoded with the platform default charset, and every digest expectation below depends on
     * these exact bytes.
     */
    private static final byte[] HI = "hi".getBytes();

    /**
     * The rule creates a new root before each test and deletes it with its contents afterwards, so
     * folders made through it never carry state between tests.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Builds new instances on every call, with the directory instance in its own new folder, so no
     * stored content leaks between calls.
     */
    private List<DeimosRepository> repositories() throws IOException {
        return Arrays.asList(new DeimosRepository(), new DeimosRepository(this.temporaryFolder.newFolder()));
    }

    private File hiFile() throws IOException {
        File file = new File(this.temporaryFolder.newFolder(), "hi.txt");
        Files.write(file.toPath(), HI);
        return file;
    }

    /**
     * Reads byte by byte until -1 and closes the stream in finally, even when reading throws, so
     * no repository file stays open.
     */
    private static byte[] read(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int read;
            while ((read = inputStream.read()) != -1) {
                outputStream.write(read);
            }
            return outputStream.toByteArray();
        } finally {
            inputStream.close();
        }
    }

    @Test
    public void opensMemoryOrDirectoryRepository() throws IOException {
        assertEquals(Repository.Type.MEMORY, new DeimosRepository().getType());
        // Two missing levels show that the constructor creates the whole chain of absent
        // directories.
        File missing = new File(this.temporaryFolder.getRoot(), "missing/repo");
        assertEquals(Repository.Type.FILESYSTEM, new DeimosRepository(missing).getType());
        assertTrue(missing.isDirectory());
        try {
            new DeimosRepository(null);
            fail("null directory accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        // An ordinary file must be rejected with some RuntimeException and must be left a plain
        // file.
        File plainFile = this.temporaryFolder.newFile();
        try {
            new DeimosRepository(plainFile);
            fail("plain file accepted as directory");
        } catch (RuntimeException expected) {
            assertFalse(plainFile.isDirectory());
        }
    }

    @Test
    public void storeFileReturnsSha256Digest() throws IOException {
        File file = this.hiFile();
        for (DeimosRepository repository : this.repositories()) {
            // Both kinds must return the same digest for the same content. The file is then found
            // under its bare name, not its full path.
            assertEquals(HI_DIGEST, repository.store(file));
            assertTrue(repository.fileExists("hi.txt", HI_DIGEST));
        }
    }

    @Test
    public void directoryRepositoryKeepsFirstCopyOfSameFile() throws IOException {
        File file = this.hiFile();
        DeimosRepository repository = new DeimosRepository(this.temporaryFolder.newFolder());
        assertEquals(HI_DIGEST, repository.store(file));
        // Storing identical content again returns null instead of the digest. The stream overload
        // returns false for an existing path and digest even when the bytes differ, and the
        // read-back shows that the first bytes were kept.
        assertNull(repository.store(file));
        assertFalse(repository.store(new ByteArrayInputStream("other".getBytes()), "hi.txt", HI_DIGEST));
        assertArrayEquals(HI, read(repository.getInputStream("hi.txt", HI_DIGEST)));
    }

    @Test
    public void storesUnderGivenDigest() throws IOException {
        File file = this.hiFile();
        // Sixteen lowercase hex characters are accepted as a digest even though they do not match
        // the content.
        String digest = "0123456789abcdef";
        for (DeimosRepository repository : this.repositories()) {
            assertTrue(repository.store(file, digest));
            assertTrue(repository.store(new ByteArrayInputStream(HI), "b.txt", digest));
            assertArrayEquals(HI, read(repository.getInputStream("hi.txt", digest)));
            assertArrayEquals(HI, read(repository.getInputStream("b.txt", digest)));
            // The content is kept only under the given digest, not also under its computed one.
            assertFalse(repository.fileExists("hi.txt", HI_DIGEST));
        }
    }

    @Test
    public void refusesDigestInBadFormat() throws IOException {
        File file = this.hiFile();
        for (DeimosRepository repository : this.repositories()) {
            // The empty, uppercase and 63-character forms must each be refused with
            // IllegalArgumentException by both overloads that take a digest.
            for (String digest : new String[] {"", HI_DIGEST.toUpperCase(), HI_DIGEST.substring(1)}) {
                try {
                    repository.store(file, digest);
                    fail("digest accepted by store(File, digest): " + digest);
                } catch (IllegalArgumentException expected) {
                    // refused
                }
                try {
                    repository.store(new ByteArrayInputStream(HI), "a.txt", digest);
                    fail("digest accepted by store(InputStream, path, digest): " + digest);
                } catch (IllegalArgumentException expected) {
                    // refused
                }
            }
        }
    }

    @Test
    public void storeStreamReturnsDigestAndFileExists() throws IOException {
        for (DeimosRepository repository : this.repositories()) {
            assertEquals(HI_DIGEST, repository.store(new ByteArrayInputStream(HI), "a.txt"));
            assertTrue(repository.fileExists("a.txt", HI_DIGEST));
            assertFalse(repository.fileExists("b.txt", HI_DIGEST));
        }
    }

    @Test
    public void getInputStreamGivesBackStoredBytesUnderFolder() throws IOException {
        for (DeimosRepository repository : this.repositories()) {
            String digest = repository.store(new ByteArrayInputStream(HI), "docs/a.txt");
            assertTrue(repository.fileExists("docs/a.txt", digest));
            assertArrayEquals(HI, read(repository.getInputStream("docs/a.txt", digest)));
        }
    }

    @Test
    public void storeClosesTheStream() throws IOException {
        for (DeimosRepository repository : this.repositories()) {
            final boolean[] closed = {false};
            // Overrides close only to record the call, so the test can see that store closes the
            // caller's stream.
            InputStream inputStream = new ByteArrayInputStream(HI) {
                @Override
                public void close() {
                    closed[0] = true;
                }
            };
            repository.store(inputStream, "a.txt");
            assertTrue(closed[0]);
        }
    }

    @Test
    public void directoryRepositoryLaysFileUnderDigestLevels() throws IOException {
        File dir = this.temporaryFolder.newFolder();
        DeimosRepository repository = new DeimosRepository(dir);
        repository.store(new ByteArrayInputStream(HI), "a.txt");
        // The 64-character digest is split into four 16-character directory levels, with the
        // stored path as the leaf name.
        String levels = "8f434346648f6b96/df89dda901c5176b/10a6d83961dd3c1a/c88b59b2dc327aa4/a.txt";
        assertTrue(new File(dir, levels).isFile());
        try {
            // A path with ".." would leave the digest directory. It must be refused, and nothing
            // may appear one level up.
            repository.store(new ByteArrayInputStream(HI), "../x", HI_DIGEST);
            fail("path outside of the digest directory accepted");
        } catch (IllegalArgumentException expected) {
            assertFalse(new File(dir, "8f434346648f6b96/df89dda901c5176b/10a6d83961dd3c1a/x").exists());
        }
        try {
            // Because a.txt is already a file, the folder it would need cannot be made. The
            // failure must leave that file intact.
            repository.store(new ByteArrayInputStream(HI), "a.txt/b.txt", HI_DIGEST);
            fail("stored under a folder that is a file and cannot be made");
        } catch (RuntimeException expected) {
            assertTrue(new File(dir, levels).isFile());
        }
    }
}
