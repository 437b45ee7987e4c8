;; Shared test helpers: a PostgreSQL connection built from PG environment variables, a fixture that
;; applies the schema and empties both tables, temporary directories, event inserts and a count of
;; open descriptors on a directory.
(ns puppetlabs.pe-host-action-collector.test-db
  (:require [clojure.java.jdbc :as jdbc]
            [puppetlabs.pe-host-action-collector.main :as main])
  (:import (java.nio.file Files LinkOption)
           (java.nio.file.attribute FileAttribute)
           (java.time Instant)))

(def db {:dbtype "postgresql"
         :host (or (System/getenv "PGHOST") "localhost")
         :port (Integer/parseInt (or (System/getenv "PGPORT") "5432"))
         :dbname (or (System/getenv "PGDATABASE") "hac_test")
         :user (or (System/getenv "PGUSER") "hac")
         :password (or (System/getenv "PGPASSWORD") "hac")})

(defn with-clean-db
  [f]
  (main/apply-schema! db)
  ;; Truncating both tables together lets each test start empty.
  (jdbc/execute! db ["TRUNCATE events, host_day"])
  (f))

(defn temp-dir
  []
  (str (Files/createTempDirectory "hac-test" (make-array FileAttribute 0))))

(defn insert-event!
  [target date]
  ;; The date string is parsed to an Instant before it is bound.
  (jdbc/insert! db :events {:target target :date (Instant/parse date)}))

(defn open-file-count
  "Open file descriptors of this process that point at the directory."
  [dir]
  ;; The real path is compared because /proc/self/fd links point at resolved paths. This only works
  ;; where /proc exists.
  (let [target (.toRealPath (.toPath (java.io.File. ^String dir)) (make-array LinkOption 0))]
    ;; the descriptor that listed /proc/self/fd is closed by the time its link is read
    (count (filter #(= target (try (Files/readSymbolicLink (.toPath ^java.io.File %))
                                   (catch java.nio.file.NoSuchFileException _ nil)))
                   (.listFiles (java.io.File. "/proc/self/fd"))))))
