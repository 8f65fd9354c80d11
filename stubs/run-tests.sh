#!/usr/bin/env bash
# Part of a stand-in for the Docker Engine, which can't run here: runs the project's tests with the
# stand-in serving Testcontainers. It builds the stubs module, starts the stand-in in the background,
# waits for its _ping, runs `mvn -B verify "$@"` at the project root and stops the stand-in (and
# every service it started) however Maven ends. Exits with Maven's exit code.
#
# Usage: stubs/run-tests.sh [maven arguments...]      e.g. stubs/run-tests.sh -pl 008_utils -am
# Settings: DOCKER_STANDIN_PORT (default 23750).
# To run the stand-in alone instead: see the comment at the top of
# stubs/src/main/java/stubs/docker/DockerStandIn.java.
set -euo pipefail

root="$(cd "$(dirname "$0")/.." && pwd)"
port="${DOCKER_STANDIN_PORT:-23750}"
cd "$root"

ping_standin() {
    local reply
    exec 3<>"/dev/tcp/127.0.0.1/$port" || return 1
    printf 'GET /_ping HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n' >&3
    read -r -t 2 reply <&3 || true
    exec 3>&-
    [[ "$reply" == *" 200 "* ]]
}

if ping_standin 2>/dev/null; then
    echo "run-tests: something already answers on 127.0.0.1:$port; stop it or set DOCKER_STANDIN_PORT" >&2
    exit 1
fi

mvn -B -q -pl stubs -am package -DskipTests

# The stand-in runs from a copy of what it needs, so a `clean` among the arguments can't pull it away.
home="$(mktemp -d)"
mkdir -p "$home/target"
cp -r stubs/target/classes stubs/target/classpath.txt stubs/target/mockserver.jar "$home/target/"

DOCKER_STANDIN_PORT="$port" java -Dstandin.home="$home" -cp "$home/target/classes" stubs.docker.DockerStandIn &
standin=$!

descendants() {
    local pid status ppid
    for status in /proc/[0-9]*/status; do
        pid="${status#/proc/}"
        pid="${pid%/status}"
        ppid="$(sed -n 's/^PPid:[[:space:]]*//p' "$status" 2>/dev/null)" || continue
        if [[ "$ppid" == "$1" ]]; then
            echo "$pid"
            descendants "$pid"
        fi
    done
}

stop_standin() {
    local tree i
    tree="$(descendants "$standin")"
    # TERM lets the stand-in stop its containers' processes and delete their directories.
    kill "$standin" 2>/dev/null || true
    for i in $(seq 1 60); do
        kill -0 "$standin" 2>/dev/null || break
        sleep 0.5
    done
    # Anything still alive after that is killed outright.
    kill -9 "$standin" $tree 2>/dev/null || true
    rm -rf "$home"
}
trap stop_standin EXIT

for i in $(seq 1 100); do
    if ! kill -0 "$standin" 2>/dev/null; then
        echo "run-tests: the Docker stand-in did not start" >&2
        exit 1
    fi
    ping_standin 2>/dev/null && break
    sleep 0.2
done

export DOCKER_HOST="tcp://127.0.0.1:$port" TESTCONTAINERS_RYUK_DISABLED=true TESTCONTAINERS_CHECKS_DISABLE=true
set +e
mvn -B verify -Ddocker.standin.port="$port" "$@"
status=$?
set -e
exit "$status"
