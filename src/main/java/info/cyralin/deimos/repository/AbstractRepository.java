package info.cyralin.deimos.repository;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Superclass for Repository implementations
 *
 * @see Repository
 * @see FSRepositoryImpl
 * @see MemoryRepositoryImpl
 */
public abstract class AbstractRepository implements Repository {

    private static final int DIR_NAME_LENGTH = 16;

    /**
     * Creates a path with a length of DIR_NAME_LENGTH for all existing characters of the digest.
     *
     * @param digest to get the path created
     * @return String with the path (will be terminated with File.separator)
     */
    protected String createTargetDirectoryPath(String digest) {
        StringBuilder targetDirectoryPath = new StringBuilder();
        // Splits the digest into 16-character directory levels, e.g. a 64-character SHA-256 hex
        // digest gives four nested directories. Characters beyond the last full group are dropped.
        for (int i = DIR_NAME_LENGTH; i <= digest.length(); i += DIR_NAME_LENGTH) {
            targetDirectoryPath.append(digest.substring(i - DIR_NAME_LENGTH, i)).append(File.separator);
        }
        return targetDirectoryPath.toString();
    }

    /**
     * Checks if the given digest matches the expected format.
     *
     * @param digest to be checked
     * @return true if valid format, else false
     */
    protected boolean checkDigestFormat(String digest) {
        Pattern pattern = Pattern.compile("[a-z0-9]*");
        // Lowercase hex from sha256Hex passes; uppercase digests or lengths not a multiple of 16
        // are rejected, so every character maps into a directory level.
        return digest != null && digest.length() > 0 && digest.length() % DIR_NAME_LENGTH == 0 && pattern.matcher(digest).matches();
    }

}
