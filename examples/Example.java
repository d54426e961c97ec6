import info.cyralin.deimos.DeimosRepository;

import java.io.File;
import java.io.InputStream;

/**
 * Opens a repository on the directory given first ("-" for one in memory), stores each further
 * file and prints its digest, whether it exists and how many bytes are read back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // An argument of "-" opens a repository in memory, and any other value is taken as a
        // directory. Extra arguments are files to store.
        DeimosRepository repository = "-".equals(args[0]) ? new DeimosRepository() : new DeimosRepository(new File(args[0]));
        for (int i = 1; i < args.length; i++) {
            File file = new File(args[i]);
            String digest = repository.store(file);
            System.out.println(file.getName() + " " + digest);
            // A null digest means nothing was stored, so there is nothing to read back.
            if (digest != null) {
                long bytes = 0;
                // The read stream is closed before the exists check runs.
                try (InputStream inputStream = repository.getInputStream(file.getName(), digest)) {
                    while (inputStream.read() != -1) {
                        bytes++;
                    }
                }
                System.out.println("  exists: " + repository.fileExists(file.getName(), digest) + ", bytes read back: " + bytes);
            }
        }
    }
}
