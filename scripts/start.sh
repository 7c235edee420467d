#!/usr/bin/env bash
# Builds the war and runs it as the ROOT application of a Tomcat 10.1 on 127.0.0.1:8080, against the local
# MariaDB (scripts/db.sh), with the stand-ins of stubs/bin on Tomcat's PATH. Runs in the foreground.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/db.sh
mvn -B -q package -DskipTests
tc=target/tomcat
if [ ! -x "$tc/bin/catalina.sh" ]; then
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy \
        -Dartifact=org.apache.tomcat:tomcat:10.1.59:tar.gz -DoutputDirectory=target
    mkdir -p "$tc"
    tar xzf target/tomcat-10.1.59.tar.gz -C "$tc" --strip-components=1
    rm -rf "$tc"/webapps/*
    sed -i 's/<Connector port="8080"/<Connector address="127.0.0.1" port="8080"/' "$tc/conf/server.xml"
fi
rm -rf "$tc/webapps/ROOT" "$tc/webapps/ROOT.war"
cp target/novachron.war "$tc/webapps/ROOT.war"
export PATH="$PWD/stubs/bin:$PATH"
exec "$tc/bin/catalina.sh" run
