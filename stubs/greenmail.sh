#!/usr/bin/env bash
# Stand-in mail server: GreenMail standalone (com.icegreen:greenmail-standalone:2.1.8 from Maven Central),
# fetched with Maven and started on 127.0.0.1: IMAPS 3993, SMTP 3025, one mailbox orders@store.test / secret.
# It also leaves GreenMail's certificate in stubs/target/greenmail.p12 (password changeit) for the trust store.
set -euo pipefail
cd "$(dirname "$0")"
jar=target/greenmail-standalone-2.1.8.jar
[ -f "$jar" ] || mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.8 -DoutputDirectory=target
[ -f target/greenmail.p12 ] || (cd target && jar xf greenmail-standalone-2.1.8.jar greenmail.p12)
exec java -Dgreenmail.setup.test.imaps -Dgreenmail.setup.test.smtp \
  -Dgreenmail.users=orders:secret@store.test -Dgreenmail.users.login=email \
  -Dgreenmail.hostname=127.0.0.1 -jar "$jar"
