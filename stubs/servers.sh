#!/usr/bin/env bash
# Starts or stops the servers that a run or the tests need here, all on loopback only:
# ejabberd (XMPP, STARTTLS with a self-signed certificate for localhost), the sign-in stand-in
# (login/KapchatLoginService.java) and S3Proxy (S3 on 127.0.0.1:443, filesystem backend). Their
# files live in /tmp/kapchat-servers (kapchat.servers in the pom); the test JVM trusts its
# truststore.p12 and resolves names with its hosts file, which sends the SDK's S3 bucket hosts to
# 127.0.0.1.
#   stubs/servers.sh start | stop
set -euo pipefail
STUBS=$(cd "$(dirname "$0")" && pwd)
DIR=/tmp/kapchat-servers
EJ=(ejabberdctl --config-dir "$DIR/etc" --spool "$DIR/spool" --logs "$DIR/logs")
LOGIN_PORT=8085
S3=$DIR/s3proxy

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
  mkdir -p "$DIR"/{etc/certs,spool,logs,run} "$S3/data/chat-file-attachments"
  if [ ! -f "$DIR/etc/certs/localhost.pem" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
      -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
      -keyout "$DIR/localhost.key" -out "$DIR/localhost.crt" 2>/dev/null
    cat "$DIR/localhost.crt" "$DIR/localhost.key" > "$DIR/etc/certs/localhost.pem"
    rm -f "$DIR/truststore.p12"
  fi
  if [ ! -f "$S3/server-keystore.p12" ]; then
    keytool -genkeypair -alias s3 -keyalg RSA -keysize 2048 -validity 3650 -dname CN=s3.amazonaws.com \
      -ext SAN=dns:s3.amazonaws.com,dns:*.s3.amazonaws.com,dns:s3-us-west-1.amazonaws.com,dns:*.s3-us-west-1.amazonaws.com,dns:localhost,ip:127.0.0.1 \
      -keystore "$S3/server-keystore.p12" -storetype PKCS12 -storepass password -keypass password
    keytool -exportcert -rfc -alias s3 -keystore "$S3/server-keystore.p12" -storepass password -file "$S3/s3.crt"
    rm -f "$DIR/truststore.p12"
  fi
  if [ ! -f "$DIR/truststore.p12" ]; then
    for cert in xmpp:"$DIR/localhost.crt" s3:"$S3/s3.crt"; do
      keytool -importcert -noprompt -alias "${cert%%:*}" -file "${cert#*:}" \
        -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
    done
  fi
  printf '127.0.0.1 localhost\n127.0.0.1 chat-file-attachments.s3.amazonaws.com\n127.0.0.1 chat-file-attachments.s3-us-west-1.amazonaws.com\n' > "$DIR/hosts"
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

  if [ ! -d "$S3/lib" ]; then
    mvn -B -q -f "$STUBS/s3proxy/pom.xml" dependency:copy-dependencies -DoutputDirectory="$S3/lib" -DincludeScope=runtime
  fi
  sed "s#DIR#$DIR#g" "$STUBS/s3proxy/s3proxy.conf" > "$S3/s3proxy.conf"
  nohup java -Dlogback.configurationFile="$STUBS/s3proxy/logback.xml" -cp "$S3/lib/*" org.gaul.s3proxy.Main \
    --properties "$S3/s3proxy.conf" > "$DIR/logs/s3proxy.log" 2>&1 &
  echo $! > "$DIR/run/s3proxy.pid"
  wait_port 443 60
  echo "servers up: XMPP 127.0.0.1:5222, sign-in http://127.0.0.1:$LOGIN_PORT/login, S3 https://127.0.0.1:443"
}

stop() {
  for pid in "$DIR/run/login.pid" "$DIR/run/s3proxy.pid"; do
    if [ -f "$pid" ]; then
      kill "$(cat "$pid")" 2>/dev/null || true
      rm -f "$pid"
    fi
  done
  "${EJ[@]}" stop >/dev/null 2>&1 || true
  "${EJ[@]}" stopped >/dev/null 2>&1 || true
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
