/*
 * Wraps a single Repository chosen at construction. The no-argument constructor keeps data in
 * memory, while the File constructor checks the directory and then uses the filesystem
 * implementation. Every public method forwards its arguments unchanged to that delegate, so digest
 * checks, return values and exceptions all come from the chosen implementation.
 */
package info.cyralin.deimos;

import info.cyralin.deimos.repository.FSRepositoryImpl;
import info.cyralin.deimos.repository.MemoryRepositoryImpl;
import info.cyralin.deimos.repository.Repository;

import java.io.File;
import java.io.InputStream;

/**
 * @see info.cyralin.deimos.repository.Repository
 */
public class DeimosRepository {

    /**
     * Set once in a constructor and never replaced; getType reports which implementation it is.
     */
    private final Repository repository;

    public DeimosRepository() {
        this.repository = new MemoryRepositoryImpl();
    }

    public DeimosRepository(File repositoryDirectory) {
        // The check runs before FSRepositoryImpl creates any missing directories, so a path that
        // already exists as a plain file or is read-only is rejected before anything touches the
        // disk.
        checkDirectory(repositoryDirectory);
        this.repository = new FSRepositoryImpl(repositoryDirectory);
    }

    public boolean fileExists(String relativePath, String digest) {
        return this.repository.fileExists(relativePath, digest);
    }

    public String store(File file) {
        return this.repository.store(file);
    }

    public boolean store(File file, String digest) {
        return this.repository.store(file, digest);
    }

    public boolean store(InputStream inputStream, String relativeFilePath, String digest) {
        return this.repository.store(inputStream, relativeFilePath, digest);
    }

    public String store(InputStream inputStream, String relativeFilePath) {
        return this.repository.store(inputStream, relativeFilePath);
    }

    public InputStream getInputStream(String relativeFilePath, String digest) {
        return this.repository.getInputStream(relativeFilePath, digest);
    }

    public Repository.Type getType() {
        return this.repository.getType();
    }

    /**
     * A path that does not exist yet passes here. Only null, an existing non-directory, or an
     * existing directory without write permission throw.
     */
    private void checkDirectory(File repositoryDirectory) {
        if (repositoryDirectory != null) {
            if (repositoryDirectory.exists()) {
                if (!repositoryDirectory.isDirectory()) {
                    throw new RuntimeException("Can't create repository in file, only dir allowed.");
                }
                if (!repositoryDirectory.canWrite()) {
                    throw new RuntimeException("Can't create repository without write permission.");
                }
            }
        } else {
            throw new IllegalArgumentException("Directory may not be null.");
        }
    }

}
