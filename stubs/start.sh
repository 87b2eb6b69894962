#!/bin/sh
# Starts CalmeVio against a local Gmail replacement: GreenMail (from Maven Central) serves IMAPS on
# 127.0.0.1:3993 with the account me@example.com / secret; stubs/hosts makes imap.gmail.com this
# machine, and JavaMail's system properties set the port and trust GreenMail's certificate.
set -e
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests
[ -f target/greenmail-standalone-1.6.15.jar ] || mvn -q -B dependency:copy \
	-Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=target
java -Dgreenmail.setup.test.imaps -Dgreenmail.users=me:secret@example.com -Dgreenmail.users.login=email \
	-Dgreenmail.hostname=127.0.0.1 -jar target/greenmail-standalone-1.6.15.jar > target/greenmail.log 2>&1 &
greenmail=$!
trap 'kill $greenmail' EXIT
sleep 3
java -Djdk.net.hosts.file=stubs/hosts -Dmail.imaps.port=3993 -Dmail.imaps.ssl.trust='*' -jar target/calmevio.jar
