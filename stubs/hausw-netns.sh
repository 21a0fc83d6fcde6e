#!/bin/sh
# Stands in for the home WLAN between the phone and the Haus-W PC: a network namespace "hausw"
# joined to this machine by a veth pair, 10.231.0.1/30 on the host side (hausw0) and 10.231.0.2/30
# inside the namespace (hausw1), where the Haus-W stand-in (HausWReceiver) listens. Needs root.
#   sh stubs/hausw-netns.sh up     make (or remake) the namespace
#   sh stubs/hausw-netns.sh down   remove it again
set -e
NS=hausw
down() {
    ip link del hausw0 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
}
case "$1" in
    up)
        down
        ip netns add "$NS"
        ip link add hausw0 type veth peer name hausw1
        ip link set hausw1 netns "$NS"
        ip addr add 10.231.0.1/30 dev hausw0
        ip link set hausw0 up
        ip netns exec "$NS" ip addr add 10.231.0.2/30 dev hausw1
        ip netns exec "$NS" ip link set hausw1 up
        ip netns exec "$NS" ip link set lo up
        ;;
    down) down ;;
    *) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
