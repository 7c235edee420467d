#!/usr/bin/env bash
# Installs (where missing) and starts the local MariaDB, makes the user novachron and loads db/schema.sql
# into the database named by $1 (default novachron), with the current and the previous month's tables.
set -euo pipefail
cd "$(dirname "$0")/.."
db="${1:-novachron}"
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start || (mysqld_safe >/dev/null 2>&1 &)
    for i in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE USER IF NOT EXISTS 'novachron'@'localhost' IDENTIFIED BY 'novachron';
CREATE USER IF NOT EXISTS 'novachron'@'127.0.0.1' IDENTIFIED BY 'novachron';
GRANT ALL ON \`novachron%\`.* TO 'novachron'@'localhost';
GRANT ALL ON \`novachron%\`.* TO 'novachron'@'127.0.0.1';
CREATE DATABASE IF NOT EXISTS \`$db\` CHARACTER SET utf8mb4;"
mariadb "$db" < db/schema.sql
mariadb "$db" -e "CALL create_month_tables(DATE_FORMAT(NOW() - INTERVAL 1 MONTH, '%Y%m'));
CALL create_month_tables(DATE_FORMAT(NOW(), '%Y%m'));"
