// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.io;

import quicktime.QTException;
import quicktime.QTObject;

/** A movie file opened for reading; the movie is read from it when it is made. */
public class OpenMovieFile extends QTObject {
    private final QTFile file;

    private OpenMovieFile(QTFile file) {
        this.file = file;
    }

    public static OpenMovieFile asRead(QTFile file) throws QTException {
        if (!file.isFile() || !file.canRead()) {
            throw new QTException("File not found (-43): " + file);
        }
        return new OpenMovieFile(file);
    }

    public QTFile getFile() {
        return file;
    }

    /**
     * Empty here, since nothing is held open; QuickTime closes the file.
     */
    public void close() {
    }
}
