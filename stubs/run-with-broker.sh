#!/usr/bin/env bash
# Runs a command with the app's broker up: installs what the build and the broker need (Debian's
# aapt, android-framework-res, unzip, rabbitmq-server), starts RabbitMQ on 127.0.0.1:5672 from a
# fresh state folder, adds the users the app's code names, runs "$@", then stops the broker.
set -u
cd "$(dirname "$0")/.."

need=""
for p in aapt android-framework-res unzip rabbitmq-server; do
    dpkg -s "$p" >/dev/null 2>&1 || need="$need $p"
done
if [ -n "$need" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends $need || exit 1
fi

state=$(mktemp -d /tmp/faceRe-broker.XXXXXX)
chown rabbitmq:rabbitmq "$state"
export RABBITMQ_NODENAME=rabbit@localhost RABBITMQ_NODE_IP_ADDRESS=127.0.0.1 \
       RABBITMQ_MNESIA_BASE="$state/mnesia" RABBITMQ_LOG_BASE="$state/log"

stop_broker() {
    rabbitmqctl -q shutdown >/dev/null 2>&1
    rm -rf "$state"
}

rabbitmq-server -detached >/dev/null 2>&1
for i in $(seq 1 120); do
    (exec 3<>/dev/tcp/127.0.0.1/5672) 2>/dev/null && break
    sleep 1
done
rabbitmqctl -q await_startup --timeout 60 || { stop_broker; exit 1; }
for user in "YOUR_MQ_USERNAME YOUR_MQ_PASSWORD" "YOUR_RABBITMQ_USERNAME YOUR_RABBITMQ_PASSWORD"; do
    read -r name pass <<<"$user"
    rabbitmqctl -q list_users | grep -q "^$name\b" || rabbitmqctl -q add_user "$name" "$pass" >/dev/null
    rabbitmqctl -q set_permissions -p / "$name" '.*' '.*' '.*'
done

"$@"
rc=$?
stop_broker
exit $rc
