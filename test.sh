#!/usr/bin/env bash
# Builds stubs/ and the plugin and runs every test. The MySQL tests need MariaDB: it is installed from
# Debian's packages when missing, started when not running, and given the test database and user.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mysqladmin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld
  chown mysql:mysql /run/mysqld
  (mysqld_safe --user=mysql >/dev/null 2>&1 &)
  for _ in $(seq 1 60); do
    mysqladmin ping --silent >/dev/null 2>&1 && break
    sleep 1
  done
fi
mysql -uroot <<'SQL'
DROP DATABASE IF EXISTS hierarchy_test;
CREATE DATABASE hierarchy_test;
CREATE USER IF NOT EXISTS 'hierarchy'@'localhost' IDENTIFIED BY 'hierarchy';
CREATE USER IF NOT EXISTS 'hierarchy'@'127.0.0.1' IDENTIFIED BY 'hierarchy';
GRANT ALL ON hierarchy_test.* TO 'hierarchy'@'localhost';
GRANT ALL ON hierarchy_test.* TO 'hierarchy'@'127.0.0.1';
SQL

mvn -q -B -f stubs/pom.xml install -DskipTests
mvn -B verify
