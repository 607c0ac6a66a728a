#!/usr/bin/env bash
# Starts or stops the servers that a run or the tests need here, all on loopback only:
# ejabberd (XMPP, STARTTLS with a self-signed certificate for localhost) and the sign-in
# stand-in (login/KapchatLoginService.java). Their files live in $KAPCHAT_SERVERS, whose
# truststore.p12 the test JVM trusts.
#   stubs/servers.sh start | stop
set -euo pipefail
STUBS=$(cd "$(dirname "$0")" && pwd)
DIR=${KAPCHAT_SERVERS:-/tmp/kapchat-servers}
EJ=(ejabberdctl --config-dir "$DIR/etc" --spool "$DIR/spool" --logs "$DIR/logs")
LOGIN_PORT=8085

wait_port() { # port seconds
  for _ in $(seq 1 "$(($2 * 5))"); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 0.2
  done
  echo "nothing listens on 127.0.0.1:$1" >&2
  return 1
}

start() {
  if ! command -v ejabberdctl >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq ejabberd >/dev/null
  fi
  mkdir -p "$DIR"/{etc/certs,spool,logs,run}
  if [ ! -f "$DIR/etc/certs/localhost.pem" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
      -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
      -keyout "$DIR/localhost.key" -out "$DIR/localhost.crt" 2>/dev/null
    cat "$DIR/localhost.crt" "$DIR/localhost.key" > "$DIR/etc/certs/localhost.pem"
    rm -f "$DIR/truststore.p12"
    keytool -importcert -noprompt -alias xmpp -file "$DIR/localhost.crt" \
      -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
  fi
  for f in ejabberd.yml ejabberdctl.cfg inetrc; do
    sed "s#DIR#$DIR#g" "$STUBS/ejabberd/$f" > "$DIR/etc/$f"
  done
  chown -R ejabberd:ejabberd "$DIR"/{etc,spool,logs,run}
  chmod 755 "$DIR"
  "${EJ[@]}" start
  wait_port 5222 60
  for _ in $(seq 1 60); do "${EJ[@]}" status >/dev/null 2>&1 && break; sleep 1; done

  nohup java "$STUBS/login/KapchatLoginService.java" "$LOGIN_PORT" "$STUBS/login/companies.properties" \
    "${EJ[@]}" > "$DIR/logs/login.log" 2>&1 &
  echo $! > "$DIR/run/login.pid"
  wait_port "$LOGIN_PORT" 60
  echo "servers up: XMPP 127.0.0.1:5222, sign-in http://127.0.0.1:$LOGIN_PORT/login"
}

stop() {
  if [ -f "$DIR/run/login.pid" ]; then
    kill "$(cat "$DIR/run/login.pid")" 2>/dev/null || true
    rm -f "$DIR/run/login.pid"
  fi
  "${EJ[@]}" stop >/dev/null 2>&1 || true
  "${EJ[@]}" stopped >/dev/null 2>&1 || true
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
