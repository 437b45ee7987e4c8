;; Small shared helpers for the license reader and the scheduled jobs: charsets, file names, file
;; options and reading the gzipped JSON archives that the host-day cleanup writes.
(ns puppetlabs.pe-host-action-collector.utils
  (:require [cheshire.core :as cheshire]
            [clojure.java.io :as io]
            [clojure.walk :as walk]
            [puppetlabs.kitchensink.file :as ksf])
  (:import (java.nio.charset StandardCharsets)
           (java.nio.file CopyOption Files LinkOption OpenOption Path StandardCopyOption)
           (java.nio.file.attribute FileAttribute PosixFilePermissions)
           (java.util.zip GZIPInputStream)))

(def utf-8-charset StandardCharsets/UTF_8)

(defn keyword-map
  "Returns the map with its string keys turned into keywords."
  [m]
  (walk/keywordize-keys m))

;; Example: 30 days gives 2592000 seconds.
(defn days->sec
  [days]
  (* days 24 60 60))

(defn create-host-day-filename
  "The archive file for one host-day date: <log-location>/<prefix>-<yyyy-mm-dd>.json.gz"
  [log-location prefix day]
  ;; Example: log location /logs, prefix host-day and day 2026-03-01 give
  ;; /logs/host-day-2026-03-01.json.gz, since a LocalDate prints as yyyy-mm-dd.
  (str (.resolve ^Path (ksf/str->path log-location) (str prefix "-" day ".json.gz"))))

;; Owner-only read and write permissions, usable only on file systems with POSIX attributes.
(def temporary-file-attribute
  (into-array FileAttribute [(PosixFilePermissions/asFileAttribute
                               (PosixFilePermissions/fromString "rw-------"))]))

(defn read-gzipped-json-file
  "The entries of a gzipped JSON archive as maps with keyword keys; empty when the file is missing."
  [^Path path]
  ;; With no link options, the existence check follows symbolic links.
  (if (Files/exists path (into-array LinkOption []))
    (with-open [reader (io/reader (GZIPInputStream. (Files/newInputStream path (make-array OpenOption 0)))
                                  :encoding "UTF-8")]
      ;; The true flag turns JSON keys into keywords. The reader and the gzip stream are closed
      ;; when with-open ends.
      (cheshire/parse-stream reader true))
    []))

(def replace-copy-option
  ;; Lets a copy or move overwrite an existing target.
  (into-array CopyOption [StandardCopyOption/REPLACE_EXISTING]))
