// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.io;

import java.io.File;

public class QTFile extends File {
    public QTFile(File file) {
        super(file.getPath());
    }
}
