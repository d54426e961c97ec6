package info.cyralin.deimos.repository;

import java.io.File;
import java.io.InputStream;

/**
 * Interface for all repositories in Deimos.
 *
 * @see AbstractRepository
 */
public interface Repository {

    /**
     * Type of the repository.
     */
    enum Type {FILESYSTEM, MEMORY}

    /**
     * Checks if the given path with the given digest exists in the repository.
     *
     * @param relativeFilePath path to be checked
     * @param digest           to be used
     * @return true if the file exists, else false
     */
    boolean fileExists(String relativeFilePath, String digest);

    /**
     * Reads the given InputStream into a byte Array ans stores it in the repository (identified by
     * the given digest)
     *
     * @param inputStream      containing data to be stored
     * @param relativeFilePath path (with filename) for the stored file
     * @param digest           from the given bytes[]
     * @return true if the inputstream was stored, else false
     */
    boolean store(InputStream inputStream, String relativeFilePath, String digest);

    /**
     * Reads the given InputStream into a byte Array ans stores it in the repository, calculates the digest of the stored file.
     *
     * @param inputStream      containing data to be stored
     * @param relativeFilePath path (with filename) for the stored file
     * @return the digest under which the input stream is stored, or null
     */
    String store(InputStream inputStream, String relativeFilePath);

    /**
     * Stores the given file into the repository
     *
     * @param file   to store
     * @param digest of the given file
     * @return true if file was stored, else false
     */
    boolean store(File file, String digest);

    /**
     * Stores the given file into the repository
     *
     * @param file to store
     * @return if the file was stored, the digest under which the file would be accessable, else null
     */
    String store(File file);

    /**
     * Returns the InputStream for a file
     * @param relativeFilePath path inside of the repository
     * @param digest filedigest
     * @return InputStream for the file
     */
    InputStream getInputStream(String relativeFilePath, String digest);

    /**
     * Returns the repository type.
     *
     * @return {@link Repository.Type} representing the type of the repository impementation
     */
    Type getType();
}
