/*
 * Resolves filesystem locations from where this class was loaded: the tile cache directory, the
 * program directory and the class build time. TILE_CACHE is computed once when the class
 * initialises, so that first getTilesLocation call runs with verbose still false.
 */
package control;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class StartParameter {

    public static boolean verbose = false;
    public static String TILE_CACHE = getTilesLocation();
    public static boolean DEBUG = false;

    public static String getTilesLocation() {
        File f = new File(StartParameter.class.getProtectionDomain().getCodeSource().getLocation().getFile());

        File parent = f.getParentFile();
        // Checks up to ten ancestor directories of the code source, nearest first, and returns the
        // first one holding a "tiles" directory.
        for (int i = 0; i < 10; i++) {
            if ((parent != null) && parent.isDirectory()) {
                File test = new File(parent, "tiles");
                if (test.exists() && test.isDirectory()) {
                    return test.getAbsolutePath();
                }
                parent = parent.getParentFile();
            }
        }

        // tiles Verzeichnis im NetBeans-Projektverzeichnis?
        if (f.getAbsolutePath().toLowerCase().contains("netbeans")) {
            // The match is case-insensitive but the cut uses the original path; e.g.
            // /home/u/NetBeansProjects/rgis/build/classes gives /home/u/NetBeansProjects/tiles.
            int pos = f.getAbsolutePath().toLowerCase().indexOf("netbeans");
            // If no separator follows, endpos is -1 and the prefix is empty, leaving the relative
            // path "tiles".
            int endpos = f.getAbsolutePath().indexOf(File.separator, pos + 1);

            String filePath = f.getAbsolutePath().substring(0, endpos + 1);


            if (verbose) {
                System.out.println("Location of tiles is " + filePath + "tiles");
            }

            return filePath + "tiles";

        }
        // tiles Verzeichnis im Programmverzeichnis?

        return getProgrammLocation() + File.separator + "tiles";
    }

    /**
     * DIese Methode sucht den Programmanfang des RGIS.<br> Wenn das Programm
     * aus einem jar File aufgerufen wird, wird die darin enthaltende
     * Klassendatei als Startpunkt verwendet.<br> Immer ausgehend von diesem
     * Startpunkt wird das auflösen der Pfade betrieben.
     *
     * @return String
     */
    public static String getProgrammLocation() {
        String path = null;
        File f = new File(StartParameter.class.getProtectionDomain().getCodeSource().getLocation().getFile());

        // Die Klassenpath muss jetzt angepasst werden.
        if (f.getName().equals("classes")) {
            f = f.getParentFile();
        }

        // Each suffix is stripped at most once and in this order, so /p/build/classes becomes /p,
        // while /p/dist/app.jar only loses the jar name and gives /p/dist.
        if (f.getName().equals("dist")) {
            f = f.getParentFile();
        }

        if (f.getName().equals("build")) {
            f = f.getParentFile();
        }

        if (f.getName().endsWith(".jar")) {
            f = f.getParentFile();
        }

        path = f.getAbsolutePath();
        // The code source location is URL-encoded; only encoded spaces are turned back here.
        path = path.replaceAll("%20", " ");

        if (verbose) {
            System.out.println("location of RGIS is '" + path + "'.");
        }
        return path;
    }

    /**
     *
     * @return Date or Null
     */
    public static Date getClassBuildTime() {
        // Stays null when the class resource is missing, when its protocol is not file, jar or
        // zip, or when the file or zip branch fails.
        Date d = null;
        Class<?> currentClass = StartParameter.class;
        String ressourceString = currentClass.getSimpleName() + ".class";
        URL resource = currentClass.getResource(ressourceString);
        if (resource != null) {
            if (resource.getProtocol().equals("file")) {
                try {

                    // For a plain class file the file's own modification time is used.
                    d = new Date(new File(resource.toURI()).lastModified());
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            } else if (resource.getProtocol().equals("jar")) {
                String path = resource.getPath();
                // A jar URL path looks like "file:/x/a%20b.jar!/StartParameter.class"; the "!" ends
                // the URI of the jar file, which is decoded into its path.
                d = new Date(new File(URI.create(path.substring(0, path.indexOf("!")))).lastModified());
            } else if (resource.getProtocol().equals("zip")) {
                String path = resource.getPath();
                File jarFileOnDisk = new File(path.substring(0, path.indexOf("!")));

                try {
                    try (JarFile jf = new JarFile(jarFileOnDisk)) {
                        // Skips the "!/" after the archive path to get the entry name; the entry's
                        // stored time is used rather than the archive's.
                        ZipEntry ze = jf.getEntry(path.substring(path.indexOf("!") + 2));
                        d = new Date(ze.getTime());
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
        return d;
    }
}
