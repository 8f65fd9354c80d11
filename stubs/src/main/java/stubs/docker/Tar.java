// Part of a stand-in for the Docker Engine, which can't run here: unpacks the tar archives that
// clients upload into a container (PUT /containers/{id}/archive) into the container's own root directory.
package stubs.docker;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class Tar {

    private Tar() {
    }

    /** Extracts regular files, directories and symbolic links; paths that would leave {@code target} are refused. */
    static void extract(InputStream in, Path target) throws IOException {
        Path base = target.toAbsolutePath().normalize();
        String longName = null;
        while (true) {
            byte[] header = in.readNBytes(512);
            if (header.length < 512 || header[0] == 0) {
                return; // end of archive (two zero blocks) or truncated stream
            }
            String name = text(header, 0, 100);
            String prefix = text(header, 345, 155);
            if (!prefix.isEmpty()) {
                name = prefix + "/" + name;
            }
            long size = Long.parseLong("0" + text(header, 124, 12).trim(), 8);
            int mode = Integer.parseInt("0" + text(header, 100, 8).trim(), 8);
            char type = (char) header[156];
            String linkTarget = text(header, 157, 100);
            byte[] data = in.readNBytes((int) size);
            in.readNBytes((int) ((512 - size % 512) % 512));

            if (type == 'L') { // GNU long name for the next entry
                longName = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                continue;
            }
            if (type == 'x') { // pax extended header: "<len> key=value\n" records
                for (String record : new String(data, StandardCharsets.UTF_8).split("\n")) {
                    int space = record.indexOf(' ');
                    if (space > 0 && record.startsWith("path=", space + 1)) {
                        longName = record.substring(space + 6);
                    }
                }
                continue;
            }
            if (type == 'g') {
                continue;
            }
            if (longName != null) {
                name = longName;
                longName = null;
            }
            Path path = base.resolve(name.replaceFirst("^/+", "")).normalize();
            if (!path.startsWith(base)) {
                throw new IOException("tar entry outside the target: " + name);
            }
            if (type == '5') {
                Files.createDirectories(path);
            } else if (type == '2') {
                Files.createDirectories(path.getParent());
                Files.deleteIfExists(path);
                Files.createSymbolicLink(path, Path.of(linkTarget));
            } else if (type == '0' || type == 0) {
                Files.createDirectories(path.getParent());
                Files.copy(new java.io.ByteArrayInputStream(data), path, StandardCopyOption.REPLACE_EXISTING);
                path.toFile().setExecutable((mode & 0100) != 0, false);
            }
        }
    }

    private static String text(byte[] header, int offset, int length) {
        int end = offset;
        while (end < offset + length && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, StandardCharsets.UTF_8);
    }
}
