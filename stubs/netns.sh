#!/usr/bin/env bash
# Test LAN for the dev.ralvilia stand-ins: a network namespace "ralvilia-lan" joined to this machine by
# a veth pair, holding the computer helper stand-in (10.77.0.2:8443), the TV stand-in (10.77.0.3) and
# the relay stand-in (10.77.0.4:443). Run as root. Traffic stays on 10.77.0.x.
set -euo pipefail

NS=ralvilia-lan
HOST_IF=rlv0
NS_IF=rlv1
HELPER_IP=10.77.0.2
TV_IP=10.77.0.3
RELAY_IP=10.77.0.4
HELPER_PORT=8443
STUBS=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
RUN=$STUBS/run
HELPER_JAR=$STUBS/computer-helper/target/computer-helper.jar
TV_JAR=$STUBS/tv/target/tv.jar
HELPER_CODE=${HELPER_CODE:-123456}

usage() {
    cat <<EOF
usage: $0 up|down|status   (as root)

  up      create namespace $NS (host side $HOST_IF 10.77.0.1/24; inside $NS_IF with
          $HELPER_IP, $TV_IP, $RELAY_IP /24) and start in it:
            computer helper  https://$HELPER_IP:$HELPER_PORT  (wss://$HELPER_IP:$HELPER_PORT/ws), data $RUN/helper
            relay            $RELAY_IP:443 -> $HELPER_IP:$HELPER_PORT
            TV stand-in      $TV_IP (only if $TV_JAR exists), data $RUN/tv
          then print the helper's pairing card. Pairing code: \$HELPER_CODE (default 123456).
  down    stop those processes and delete the namespace and the veth pair.
  status  show the namespace, the processes and the pairing card.

Logs and pid files go to $RUN/. This script builds nothing; build the jars first with
  mvn -q -f stubs/pom.xml package -DskipTests
EOF
}

# pid from a pid file, only while that process is still one of ours (its command line names the jar).
alive() {
    local file=$RUN/$1.pid pid
    [[ -f $file ]] || return 1
    pid=$(<"$file")
    [[ $pid =~ ^[0-9]+$ ]] && [[ -r /proc/$pid/cmdline ]] || return 1
    tr '\0' ' ' <"/proc/$pid/cmdline" | grep -q -- "$2" || return 1
    echo "$pid"
}

# start NAME JAR-MARK COMMAND...: runs COMMAND inside the namespace in the background.
start() {
    local name=$1 mark=$2
    shift 2
    if pid=$(alive "$name" "$mark"); then
        echo "$name already running (pid $pid)"
        return
    fi
    setsid bash -c 'echo $$ >"$0"; exec "$@"' "$RUN/$name.pid" ip netns exec "$NS" "$@" \
        >"$RUN/$name.log" 2>&1 </dev/null &
    for _ in 1 2 3 4 5 6 7 8 9 10; do [[ -s $RUN/$name.pid ]] && break; sleep 0.1; done
    echo "$name started (pid $(<"$RUN/$name.pid"), log $RUN/$name.log)"
}

up() {
    [[ -f $HELPER_JAR ]] || { echo "missing $HELPER_JAR; build first: mvn -q -f stubs/pom.xml package -DskipTests" >&2; exit 1; }
    mkdir -p "$RUN/helper" "$RUN/tv"
    ip netns list | grep -qw "^$NS" || ip netns add "$NS"
    # Fixed MACs, so the helper's MAC (sent in welcome.macs for Wake-on-LAN) stays the same across runs.
    ip link show "$HOST_IF" >/dev/null 2>&1 ||
        ip link add "$HOST_IF" address 02:77:00:00:00:01 type veth peer name "$NS_IF" address 02:77:00:00:00:02 netns "$NS"
    ip addr replace 10.77.0.1/24 brd + dev "$HOST_IF"
    ip link set "$HOST_IF" up
    for ip in $HELPER_IP $TV_IP $RELAY_IP; do ip -n "$NS" addr replace "$ip/24" brd + dev "$NS_IF"; done
    ip -n "$NS" link set "$NS_IF" up
    ip -n "$NS" link set lo up

    [[ -s $RUN/relay.key ]] || head -c 32 /dev/urandom | base64 | tr '+/' '-_' | tr -d '=\n' >"$RUN/relay.key"
    local key
    key=$(<"$RUN/relay.key")
    alive helper computer-helper.jar >/dev/null || rm -f "$RUN/helper/pairing.json"
    start helper computer-helper.jar java -jar "$HELPER_JAR" --bind "$HELPER_IP" --port "$HELPER_PORT" \
        --data "$RUN/helper" --code "$HELPER_CODE" --relay-origin "https://$RELAY_IP" --relay-key "$key"
    start relay dev.ralvilia.stubs.helper.Relay java -cp "$HELPER_JAR" dev.ralvilia.stubs.helper.Relay \
        --bind "$RELAY_IP" --port 443 --helper "$HELPER_IP:$HELPER_PORT" --key "$key" --data "$RUN/helper"
    if [[ -f $TV_JAR ]]; then
        start tv tv.jar java -jar "$TV_JAR" --bind "$TV_IP" --data "$RUN/tv"
    else
        echo "no $TV_JAR: TV stand-in not started"
    fi

    local ready=""
    for _ in $(seq 1 60); do
        if timeout 1 bash -c "exec 3<>/dev/tcp/$HELPER_IP/$HELPER_PORT" 2>/dev/null \
            && grep -q "\"code\":\"$HELPER_CODE\"" "$RUN/helper/pairing.json" 2>/dev/null; then
            ready=1
            break
        fi
        alive helper computer-helper.jar >/dev/null || break
        sleep 0.5
    done
    if [[ -z $ready ]]; then
        echo "the helper did not come up; see $RUN/helper.log" >&2
        tail -n 20 "$RUN/helper.log" >&2 || true
        exit 1
    fi
    echo "pairing card ($RUN/helper/pairing.json):"
    cat "$RUN/helper/pairing.json"
}

down() {
    local name pid
    for name in helper relay tv; do
        case $name in helper) mark=computer-helper.jar ;; relay) mark=dev.ralvilia.stubs.helper.Relay ;; tv) mark=tv.jar ;; esac
        if pid=$(alive "$name" "$mark"); then
            kill "$pid"
            for _ in $(seq 1 30); do [[ -d /proc/$pid ]] || break; sleep 0.1; done
            [[ -d /proc/$pid ]] && kill -9 "$pid"
            echo "$name stopped (pid $pid)"
        fi
        rm -f "$RUN/$name.pid"
    done
    ip link show "$HOST_IF" >/dev/null 2>&1 && ip link del "$HOST_IF"
    ip netns list | grep -qw "^$NS" && ip netns del "$NS"
    echo "namespace $NS removed"
}

status() {
    if ip netns list | grep -qw "^$NS"; then
        echo "namespace $NS:"
        ip -n "$NS" -brief addr show "$NS_IF" 2>/dev/null || true
    else
        echo "namespace $NS: absent"
    fi
    local pid
    for pair in helper:computer-helper.jar relay:dev.ralvilia.stubs.helper.Relay tv:tv.jar; do
        if pid=$(alive "${pair%%:*}" "${pair#*:}"); then echo "${pair%%:*}: running (pid $pid)"; else echo "${pair%%:*}: stopped"; fi
    done
    [[ -f $RUN/helper/pairing.json ]] && { echo "pairing card:"; cat "$RUN/helper/pairing.json"; }
    return 0
}

[[ $(id -u) -eq 0 ]] || { echo "run as root" >&2; exit 1; }
case ${1:-} in
    up) up ;;
    down) down ;;
    status) status ;;
    *) usage; exit 2 ;;
esac
