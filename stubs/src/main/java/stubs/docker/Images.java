// Part of a stand-in for the Docker Engine, which can't run here: the images it knows and the
// local command line each one runs (redis-server, mariadbd, MockServer's main, the LocalStack
// stand-in, the Elasticsearch node), following each image's own contract (ports, environment).
package stubs.docker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

final class Images {

    private Images() {
    }

    /** The image family of a name such as "redis:5.0" or "docker.io/library/mysql:5.7", or null if unknown. */
    static String family(String image) {
        String repo = image.replaceFirst("@.*$", "").replaceFirst(":[^:/]*$", "");
        repo = repo.replaceFirst("^(docker\\.io|registry-1\\.docker\\.io|index\\.docker\\.io)/", "")
                .replaceFirst("^library/", "");
        switch (repo) {
            case "redis":
            case "mysql":
            case "mariadb":
                return repo;
            case "mockserver/mockserver":
            case "jamesdbloom/mockserver":
                return "mockserver";
            case "localstack/localstack":
                return "localstack";
            case "docker.elastic.co/elasticsearch/elasticsearch":
            case "docker.elastic.co/elasticsearch/elasticsearch-oss":
                return "elasticsearch";
            default:
                return null;
        }
    }

    /** The ports the image exposes (its EXPOSE lines). */
    static List<Integer> ports(String family) {
        switch (family) {
            case "redis": return List.of(6379);
            case "mysql":
            case "mariadb": return List.of(3306);
            case "mockserver": return List.of(1080);
            case "localstack": return List.of(4566);
            case "elasticsearch": return List.of(9200, 9300);
            default: return List.of();
        }
    }

    /** Prepares the container's files and returns the command line that runs its service. */
    static List<String> command(Container c, Path home) throws IOException {
        String family = family(c.image);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Path target = home.resolve("target");
        List<String> argv = new ArrayList<>();
        switch (String.valueOf(family)) {
            case "redis":
                argv.add("redis-server");
                if (!c.cmd.isEmpty() && c.cmd.get(0).endsWith("redis-server")) {
                    argv.addAll(c.cmd.subList(1, c.cmd.size())); // the user's options; the ones below win
                }
                argv.addAll(List.of("--bind", c.ip, "--port", "6379", "--save", "", "--appendonly", "no",
                        "--dir", c.dir.toString()));
                return argv;
            case "mysql":
            case "mariadb":
                return List.of("/bin/sh", mysqlEntrypoint(c).toString());
            case "mockserver":
                // MockServer makes its TLS certificate with JDK-internal classes, which Java 17 no longer exports.
                argv.addAll(List.of(java, "--add-exports=java.base/sun.security.x509=ALL-UNNAMED",
                        "-Dmockserver.localBoundIP=" + c.ip, "-Dfile.encoding=UTF-8",
                        "-jar", existing(target.resolve("mockserver.jar")).toString()));
                argv.addAll(c.cmd.isEmpty() ? List.of("-serverPort", "1080") : c.cmd);
                return argv;
            case "localstack":
                return List.of(java, "-cp", existing(target.resolve("classes")).toString(),
                        "stubs.docker.LocalStackStandIn", c.ip, "4566");
            case "elasticsearch":
                argv.add(java);
                argv.addAll(elasticsearchJvmOptions(c));
                String classpath = Files.readString(existing(target.resolve("classpath.txt"))).trim();
                argv.addAll(List.of("-cp", classpath + ":" + target.resolve("classes"),
                        "stubs.docker.ElasticsearchNode", c.ip, "9200", "9300", c.root.toString()));
                return argv;
            default:
                throw new IOException("no such image: " + c.image);
        }
    }

    private static Path existing(Path path) throws IOException {
        if (!Files.exists(path)) {
            throw new IOException(path + " is missing: build the stubs module first (mvn -pl stubs package)");
        }
        return path;
    }

    /** JVM options as the image takes them: config/jvm.options.d files (in name order), then ES_JAVA_OPTS. */
    private static List<String> elasticsearchJvmOptions(Container c) throws IOException {
        List<String> options = new ArrayList<>();
        Path dir = c.root.resolve("usr/share/elasticsearch/config/jvm.options.d");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                    for (String line : Files.readAllLines(file)) {
                        if (line.trim().startsWith("-")) {
                            options.add(line.trim());
                        }
                    }
                }
            }
        }
        String esJavaOpts = c.envMap().getOrDefault("ES_JAVA_OPTS", "").trim();
        if (!esJavaOpts.isEmpty()) {
            options.addAll(Arrays.asList(esJavaOpts.split("\\s+")));
        }
        return options;
    }

    /**
     * Writes the MySQL/MariaDB entrypoint the way the images behave: a fresh data directory, then
     * root's password, the database and the user from MYSQL_* (or MARIADB_*) variables, then the
     * server on the container's address. The uploaded conf.d files are used except for the options
     * the stand-in must own (user, paths, address, port).
     */
    private static Path mysqlEntrypoint(Container c) throws IOException {
        Map<String, String> env = c.envMap();
        String rootPassword = either(env, "ROOT_PASSWORD");
        boolean allowEmpty = !either(env, "ALLOW_EMPTY_PASSWORD").isEmpty()
                || !env.getOrDefault("MARIADB_ALLOW_EMPTY_ROOT_PASSWORD", "").isEmpty();
        boolean random = !either(env, "RANDOM_ROOT_PASSWORD").isEmpty();
        String database = either(env, "DATABASE");
        String user = either(env, "USER");
        String password = either(env, "PASSWORD");

        StringBuilder cnf = new StringBuilder();
        for (String confDir : new String[] {"etc/mysql/conf.d", "etc/mysql/mariadb.conf.d"}) {
            Path dir = c.root.resolve(confDir);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".cnf")).sorted()::iterator) {
                    for (String line : Files.readAllLines(file)) {
                        String key = line.trim().split("[\\s=]", 2)[0].replace('_', '-');
                        boolean owned = List.of("user", "datadir", "socket", "pid-file", "bind-address", "port",
                                "log-error", "skip-networking").contains(key);
                        cnf.append(owned || key.startsWith("!") ? "# (set by the stand-in) " : "").append(line).append('\n');
                    }
                }
            }
        }
        cnf.append("[mysqld]\nuser = root\ndatadir = ").append(c.dir.resolve("data"))
                .append("\nbind-address = ").append(c.ip).append("\nport = 3306\nsocket = ")
                .append(c.dir.resolve("mysqld.sock")).append("\npid-file = ").append(c.dir.resolve("mysqld.pid"))
                .append('\n');
        Path cnfFile = Files.writeString(c.dir.resolve("my.cnf"), cnf);

        StringBuilder sh = new StringBuilder("set -e\n");
        if (rootPassword.isEmpty() && !allowEmpty && !random) {
            sh.append("echo >&2 'error: database is uninitialized and password option is not specified'\n")
                    .append("echo >&2 '  You need to specify one of MYSQL_ROOT_PASSWORD, MYSQL_ALLOW_EMPTY_PASSWORD"
                            + " and MYSQL_RANDOM_ROOT_PASSWORD'\nexit 1\n");
            return Files.writeString(c.dir.resolve("entrypoint.sh"), sh);
        }
        if (random) {
            rootPassword = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
            sh.append("echo 'GENERATED ROOT PASSWORD: ").append(rootPassword).append("'\n");
        }
        List<String> sql = new ArrayList<>(List.of(
                "DROP USER IF EXISTS 'root'@'127.0.0.1', 'root'@'::1';",
                "EXECUTE IMMEDIATE CONCAT('DROP USER IF EXISTS root@\\'', @@hostname, '\\'');",
                "ALTER USER 'root'@'localhost' IDENTIFIED BY " + quote(rootPassword) + ";",
                "CREATE USER IF NOT EXISTS 'root'@'%' IDENTIFIED BY " + quote(rootPassword) + ";",
                "GRANT ALL ON *.* TO 'root'@'%' WITH GRANT OPTION;"));
        if (!database.isEmpty()) {
            sql.add("CREATE DATABASE IF NOT EXISTS `" + database.replace("`", "``") + "`;");
        }
        if (!user.isEmpty() && !user.equalsIgnoreCase("root")) {
            sql.add("CREATE USER " + quote(user) + "@'%' IDENTIFIED BY " + quote(password) + ";");
            if (!database.isEmpty()) {
                sql.add("GRANT ALL ON `" + database.replace("`", "``") + "`.* TO " + quote(user) + "@'%';");
            }
        }
        Path init = Files.writeString(c.dir.resolve("init.sql"), String.join("\n", sql) + "\n");
        sh.append("mariadb-install-db --defaults-file='").append(cnfFile)
                .append("' --auth-root-authentication-method=normal --skip-test-db\n")
                .append("exec /usr/sbin/mariadbd --defaults-file='").append(cnfFile)
                .append("' --init-file='").append(init).append("'\n");
        return Files.writeString(c.dir.resolve("entrypoint.sh"), sh);
    }

    /** MARIADB_<name> if set, else MYSQL_<name>, else "". */
    private static String either(Map<String, String> env, String name) {
        String value = env.getOrDefault("MARIADB_" + name, "");
        return value.isEmpty() ? env.getOrDefault("MYSQL_" + name, "") : value;
    }

    private static String quote(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
