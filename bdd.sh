#!/usr/bin/env bash
# Démarre MariaDB s'il ne répond pas (en root, sans gestionnaire de services), puis charge la base du serveur
set -e
cd "$(dirname "$0")"
if ! mariadb-admin ping --silent 2>/dev/null; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	setsid mariadbd --user=mysql >/tmp/mariadbd.log 2>&1 </dev/null &
	for i in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb < src/main/sql/tortanor.sql
