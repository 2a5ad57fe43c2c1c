#!/usr/bin/env bash
# Starts Redis (6379), RabbitMQ (5672) and a one-node Kafka (9092) on localhost, installing what is missing.
set -e
here=$(cd "$(dirname "$0")" && pwd)
up() { (exec 3<>"/dev/tcp/localhost/$1") 2>/dev/null; }
wait_for() {
  for _ in $(seq 120); do up "$1" && return; sleep 1; done
  echo "port $1 does not answer" >&2; exit 1
}
if ! command -v redis-server >/dev/null || ! command -v rabbitmq-server >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q redis-server rabbitmq-server
fi
up 6379 || redis-server --daemonize yes
up 5672 || rabbitmq-server -detached
if ! up 9092; then
  mvn -q -B -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile=/tmp/kafka.cp
  cp=$(cat /tmp/kafka.cp)
  # format the storage once; a later start keeps its cluster id and data
  logs=$(sed -n 's/^log.dirs=//p' "$here/kafka.properties")
  [ -f "$logs/meta.properties" ] || java -cp "$cp" kafka.tools.StorageTool format \
    -c "$here/kafka.properties" -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)"
  setsid nohup java -cp "$cp" kafka.Kafka "$here/kafka.properties" > /tmp/kafka.log 2>&1 &
fi
wait_for 6379; wait_for 5672; wait_for 9092
echo "Redis, RabbitMQ and Kafka answer on localhost"
